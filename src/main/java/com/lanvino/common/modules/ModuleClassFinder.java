package com.lanvino.common.modules;

import android.app.Activity;
import android.app.Service;

import com.lanvino.voip.service.VoipService;
import com.lanvino.voip.ui.call.CallActivity;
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

    /** The activity of the call screen. */
    public Class<? extends Activity> getCallActivityClass() {
        return CallActivity.class;
    }

    /** The service that carries out the actions picked on notifications. */
    public Class<? extends Service> getServiceClass() {
        return VoipService.class;
    }
}
