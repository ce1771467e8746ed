package com.zalmevan.vultureisland;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
