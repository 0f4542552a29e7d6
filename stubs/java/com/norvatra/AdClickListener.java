// Stand-in for the norvatra native-ad SDK: a tap on an ad's image asks for its download.
package com.norvatra;

import android.view.View;

public class AdClickListener implements View.OnClickListener {

	private final AdView adView;
	private final ViewData viewData;

	public AdClickListener(AdView adView, ViewData viewData) {
		this.adView = adView;
		this.viewData = viewData;
	}

	@Override
	public void onClick(View v) {
		Data.download(adView.getContext(), viewData.name, AdType.NATIVEADLIST);
	}
}
