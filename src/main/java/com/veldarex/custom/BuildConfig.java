package com.veldarex.custom;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
