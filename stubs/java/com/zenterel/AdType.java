// Stand-in for the zenterel app-wall ad SDK: the kinds of ad list.
package com.zenterel;

public enum AdType {
	ADLIST
}
