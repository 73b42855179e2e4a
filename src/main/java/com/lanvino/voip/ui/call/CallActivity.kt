/*
 * Hosts the call screen in an activity and keeps CallUiActive set while the screen is started, so
 * other code can tell whether the call UI is showing. The screen uses the plain frame binding and
 * a presenter with no behaviour of its own.
 */
package com.lanvino.voip.ui.call

import android.view.LayoutInflater
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.helpers.CallUiActive
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.MainScreenBinding

/** The activity of the call screen, which notifications open for a call. */
class CallActivity : AbstractActivity() {
    override fun getScreenClass(): Class<out AbstractScreen<*, *>> = CallScreen::class.java
}

/** The call screen; it tells [CallUiActive] while it is shown. */
class CallScreen : AbstractScreen<CallPresenter, MainScreenBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): MainScreenBinding =
        MainScreenBinding.inflate(inflater)

    override fun getPresenterClass(): Class<CallPresenter> = CallPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCall)

    override fun onStart(savedInstanceState: android.os.Bundle?) {
        super.onStart(savedInstanceState)
        // Set after the superclass start and cleared before the superclass stop, so the flag
        // covers the screen's started span and not the framework's setup or teardown.
        CallUiActive.setActive(true)
    }

    override fun onStop(finishing: Boolean) {
        CallUiActive.setActive(false)
        super.onStop(finishing)
    }
}

class CallPresenter : AbstractPresenter()
