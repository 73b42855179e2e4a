package com.lanvino.voip.ui.main

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen

/** The launcher activity: it shows the app's main screen. */
class MainActivity : AbstractActivity() {
    override fun getScreenClass(): Class<out AbstractScreen<*, *>> = MainScreen::class.java
}
