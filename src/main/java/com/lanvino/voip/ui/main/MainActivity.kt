package com.lanvino.voip.ui.main

import android.content.Intent
import android.os.Bundle
import com.lanvino.common.briaapi.ipdiscoverability.FirebaseHandshake
import com.lanvino.common.briaapi.ipdiscoverability.IntentHandshake
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.wizard.WizardManager
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen
import com.lanvino.voip.ui.wizard.WizardActivity

/**
 * The launcher activity: it shows the app's main screen, or the onboarding login while
 * provisioning is logged out, and switches to the main screen once the login succeeds. An intent
 * that carries a handshake key publishes the web API server's address. After login it starts the
 * first-run wizard on top while any of its screens is due, unless the intent carries [AVOID_WIZARD]
 * and no subscription screen is due.
 */
class MainActivity : AbstractActivity() {
    companion object {
        const val AVOID_WIZARD = "AVOID_WIZARD"
    }

    private val mProvisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            if (BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn && screen is OnboardingWebViewScreen) {
                startWizardIfDue()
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
        handleHandshakes(intent)
        if (savedInstanceState == null) startWizardIfDue()
    }

    private fun startWizardIfDue() {
        val due = BriaGraph.wizardManager.getScreens()
        if (BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn && due.isNotEmpty() &&
            (!intent.getBooleanExtra(AVOID_WIZARD, false) || WizardManager.Screen.WIZARD_SUBSCRIPTION in due)
        ) {
            startActivity(Intent(this, WizardActivity::class.java))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleHandshakes(intent)
    }

    private fun handleHandshakes(intent: Intent) {
        FirebaseHandshake(BriaGraph.webApiController).handleIntent(intent) ||
            IntentHandshake(BriaGraph.webApiController).handleIntent(intent, this)
    }

    override fun onDestroy() {
        BriaGraph.provisioning.detachObserver(mProvisioningObserver)
        super.onDestroy()
    }
}
