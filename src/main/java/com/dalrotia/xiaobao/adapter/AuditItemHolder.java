/*
 * Audit row holder: picture fields plus publish, bad, report buttons and audio views.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;

public class AuditItemHolder extends PicItemHolder {
	public Button btnPublish;
	public Button btnBad;
	public Button btnReport;
	
	// audio
	public AudioSimpleHolder audioHolder;
}
