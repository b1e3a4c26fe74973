package com.motorola.simmanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
