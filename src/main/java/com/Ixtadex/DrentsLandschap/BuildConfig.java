package com.Ixtadex.DrentsLandschap;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
