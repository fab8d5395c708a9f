package com.dalbetix.hushuo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
