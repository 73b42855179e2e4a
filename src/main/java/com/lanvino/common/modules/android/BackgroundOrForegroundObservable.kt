package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Whether any of the app's activities is started: the app is then in the foreground. */
class BackgroundOrForegroundObservable(application: Application) : Application.ActivityLifecycleCallbacks {
    private var mStartedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getCurrentState(): BackgroundOrForegroundState =
        if (mStartedActivities > 0) BackgroundOrForegroundState.Foreground else BackgroundOrForegroundState.Background

    override fun onActivityStarted(activity: Activity) {
        mStartedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        mStartedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
