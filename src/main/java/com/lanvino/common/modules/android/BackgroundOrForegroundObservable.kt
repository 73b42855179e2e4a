/*
 * Lifecycle callbacks, registered once in init, keep a count of started activities, and a state is
 * published only when that count crosses zero. getCurrentState reads the same counter, while
 * changes carries only the crossings and nothing on subscribe, so a subscriber reads the current
 * state first if it needs it.
 */
package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Whether any of the app's activities is started: the app is then in the foreground. [changes]
 * emits each passage between background and foreground, on the main thread.
 */
class BackgroundOrForegroundObservable(application: Application) : Application.ActivityLifecycleCallbacks {
    private var mStartedActivities = 0
    private val mChanges = PublishSubject.create<BackgroundOrForegroundState>()

    val changes: Observable<BackgroundOrForegroundState> = mChanges.hide()

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getCurrentState(): BackgroundOrForegroundState =
        if (mStartedActivities > 0) BackgroundOrForegroundState.Foreground else BackgroundOrForegroundState.Background

    override fun onActivityStarted(activity: Activity) {
        // The post-increment tests the old count, so only the first start (0 to 1) emits
        // Foreground; a second activity starting (1 to 2) emits nothing.
        if (mStartedActivities++ == 0) mChanges.onNext(BackgroundOrForegroundState.Foreground)
    }

    override fun onActivityStopped(activity: Activity) {
        // The pre-decrement tests the new count, so only the last stop (1 to 0) emits Background.
        if (--mStartedActivities == 0) mChanges.onNext(BackgroundOrForegroundState.Background)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
