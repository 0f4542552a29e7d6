// Stand-in for the zenterel app-wall ad SDK: the result of installing an app for points.
package com.zenterel;

public interface OAPListener {
	void aPF(String errorMessage);

	void aPS(String name, String appPackageName, int point);
}
