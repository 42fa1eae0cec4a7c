package com.ralrolin.schoolyardmatching;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
    public final static String APPLICATION_ID = "com.ralrolin.alphabetmatching";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "alphabet";
    public final static int VERSION_CODE = 35;
    public final static String VERSION_NAME = "";
}
