package it.garnerix.unitadicrisi;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}
