// Stand-in for the norvatra native-ad SDK: shows an ad's banner through Universal Image Loader when it is set up.
package com.norvatra;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoader2 {

	private static final ImageLoader2 instance = new ImageLoader2();

	public static ImageLoader2 getInstance(Context context) {
		return instance;
	}

	/** Shows vd's banner in view; the flag is not used here. */
	public void display(ViewData vd, ImageView view, Context context, boolean flag) {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.displayImage(vd.banner, view);
		}
	}
}
