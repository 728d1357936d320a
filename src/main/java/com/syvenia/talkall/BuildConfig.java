package com.syvenia.talkall;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
