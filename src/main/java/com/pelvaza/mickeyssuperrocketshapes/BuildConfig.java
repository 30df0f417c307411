package com.pelvaza.mickeyssuperrocketshapes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
