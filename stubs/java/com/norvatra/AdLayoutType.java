// Stand-in for the norvatra native-ad SDK: the layouts of an ad view.
package com.norvatra;

public enum AdLayoutType {
	PIC
}
