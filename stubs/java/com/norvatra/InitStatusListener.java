// Stand-in for the norvatra native-ad SDK: the listener passed to Data.initNativeAds (the stand-in never calls it back).
package com.norvatra;

public interface InitStatusListener {
}
