package uk.co.elsavel.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
