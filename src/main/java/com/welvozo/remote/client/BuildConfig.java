package com.welvozo.remote.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
