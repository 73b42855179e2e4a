package com.lanvino.voip.ui.main

import android.os.Bundle
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen

/**
 * The launcher activity: it shows the app's main screen, or the onboarding login while
 * provisioning is logged out, and switches to the main screen once the login succeeds.
 */
class MainActivity : AbstractActivity() {
    private val mProvisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            if (BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn && screen is OnboardingWebViewScreen) {
                recreate()
            }
        }

        override fun onProvisioningError(error: ProvisioningError) {
        }
    }

    override fun getScreenClass(): Class<out AbstractScreen<*, *>> =
        if (BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn) MainScreen::class.java
        else OnboardingWebViewScreen::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BriaGraph.provisioning.attachObserver(mProvisioningObserver)
    }

    override fun onDestroy() {
        BriaGraph.provisioning.detachObserver(mProvisioningObserver)
        super.onDestroy()
    }
}
