package com.melmezo.travel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
