package com.talrovik;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
