package com.zendetor.browser;

public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "com.zendetor.browser";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
