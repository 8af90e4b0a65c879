package com.garribex.wallpaper_s5;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
