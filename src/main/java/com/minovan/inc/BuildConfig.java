package com.minovan.inc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
