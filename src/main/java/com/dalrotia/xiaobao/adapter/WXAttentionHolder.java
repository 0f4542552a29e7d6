/*
 * Holds the follow button of the WX follow prompt row.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;

public class WXAttentionHolder {
	public Button btn_attention ;
}
