package com.welvoza.wordfind;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
