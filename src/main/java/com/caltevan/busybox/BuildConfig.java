package com.caltevan.busybox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
