// Stand-in for the norvatra native-ad SDK: the image of an AdView.
package com.norvatra;

import android.content.Context;
import android.widget.ImageView;

public class AdImageView extends ImageView {

	public AdImageView(AdView adView, Context context) {
		super(context);
	}
}
