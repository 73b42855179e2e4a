package com.lanvino.common.modules;

import android.app.Activity;

import com.lanvino.voip.ui.main.MainActivity;

/** The app module's classes that the common code starts. */
public class ModuleClassFinder {
    public static final ModuleClassFinder instance = new ModuleClassFinder();

    public static ModuleClassFinder getInstance() {
        return instance;
    }

    /** The launcher activity. */
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }
}
