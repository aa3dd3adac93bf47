package com.pelronor.reslocal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
