// Stand-in for the norvatra native-ad SDK: a tap on an ad's download button asks for its download.
package com.norvatra;

public class ButtonClickListener extends AdClickListener {

	public ButtonClickListener(AdView adView, ViewData viewData) {
		super(adView, viewData);
	}
}
