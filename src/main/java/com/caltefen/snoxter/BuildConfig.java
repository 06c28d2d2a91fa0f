package com.caltefen.snoxter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
