package de.mirorix.alpregio.Limes;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
