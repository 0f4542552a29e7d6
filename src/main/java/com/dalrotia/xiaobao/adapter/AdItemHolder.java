/*
 * Caches the views of one ad row, so AudioAdapter can take it back from the row's tag and bind a
 * recycled row without looking its views up again.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdItemHolder{
	public LinearLayout pnlAdBody;
	public TextView labAdName;
	public ImageView imgAdIcon;
	public ImageView imgAdPic;
	public TextView labAdDate;
	public ImageView imageIcGDT;
	public TextView labAdContent;
	public TextView tvInstallCount;
	public Button btnDownload;
}
