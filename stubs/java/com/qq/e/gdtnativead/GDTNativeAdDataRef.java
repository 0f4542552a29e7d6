// Stand-in for the GDT ad SDK: one native ad's data.
package com.qq.e.gdtnativead;

import android.view.View;

public interface GDTNativeAdDataRef {
	String getTitle();

	void onExposured(View view);
}
