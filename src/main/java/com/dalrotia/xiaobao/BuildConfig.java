package com.dalrotia.xiaobao;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
