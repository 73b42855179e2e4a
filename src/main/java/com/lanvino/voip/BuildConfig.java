package com.lanvino.voip;

/** Build constants, written by hand in the generated form; this build is a debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
