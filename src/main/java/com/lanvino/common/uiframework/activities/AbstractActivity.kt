/*
 * Hosts one screen. onCreate builds the class that getScreenClass names through its no-argument
 * constructor, lets that screen make its presenter and binding, and shows the binding's root. It
 * then passes start, stop, destroy, new intents and permission answers on to the screen, its
 * presenter or PermissionHelper. A static weak reference tracks the activity whose window has
 * focus, and PermissionHelper asks for permissions from that activity.
 */
package com.lanvino.common.uiframework.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanvino.common.uiframework.presenters.PermissionHelper
import com.lanvino.common.uiframework.screens.AbstractScreen
import java.lang.ref.WeakReference

/** The activity that hosts one [AbstractScreen] and hands its lifecycle on. */
abstract class AbstractActivity : AppCompatActivity() {
    companion object {
        /**
         * Weak, so the static field does not keep an activity alive once nothing else holds it.
         */
        private var sFocusedActivity = WeakReference<Activity>(null)

        /** The activity whose window has focus now, if any. */
        @JvmStatic
        fun getFocusedActivity(): Activity? = sFocusedActivity.get()
    }

    lateinit var screen: AbstractScreen<*, *>
        private set
    private var mSavedInstanceState: Bundle? = null

    protected abstract fun getScreenClass(): Class<out AbstractScreen<*, *>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSavedInstanceState = savedInstanceState
        // attach must run before setContentView, since attach inflates the binding whose root is
        // shown.
        screen = getScreenClass().getDeclaredConstructor().newInstance()
        screen.attach(this)
        setContentView(screen.binding.root)
        title = screen.getTitle()
        screen.onCreate(savedInstanceState)
        screen.presenter.onViewCreate(screen.binding.root, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Passes the bundle kept from onCreate on every start, so a restored screen sees its saved
        // state each time it starts.
        screen.onStart(mSavedInstanceState)
    }

    override fun onStop() {
        screen.onStop(isFinishing)
        super.onStop()
    }

    override fun onDestroy() {
        screen.presenter.onViewDestroyed(screen.javaClass.name)
        screen.onDestroy(isFinishing)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        screen.onNewConfig(intent.extras)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            sFocusedActivity = WeakReference(this)
        } else if (sFocusedActivity.get() === this) {
            sFocusedActivity.clear()
        }
    }
}
