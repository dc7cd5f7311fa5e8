package it.privevex.android.gearfitlauncher;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
