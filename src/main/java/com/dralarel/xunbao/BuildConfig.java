package com.dralarel.xunbao;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
