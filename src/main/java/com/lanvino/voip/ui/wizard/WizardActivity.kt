/*
 * Drives the first-run wizard from the presenter's list of steps, one step per call of
 * showNextStep; onCreate, Next and a successful What's New return each make that call. For each
 * step it sets the title, hides Next on subscription steps and turns Back into Quit while a
 * subscription step remains. It also fires the step's permission request, system settings page or
 * What's New activity, looked up in the companion's tables. Going past the last step finishes the
 * activity.
 */
package com.lanvino.voip.ui.wizard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.WizardScreenBinding
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter

/** The activity of the first-run wizard, which the launcher starts after login. */
class WizardActivity : AbstractActivity() {
    override fun getScreenClass(): Class<out AbstractScreen<*, *>> = WizardScreen::class.java
}

/**
 * Walks the wizard's steps in the presenter's order, one page each: a permission step asks for
 * its permission, the battery-optimisation and call-head steps open the system's page for theirs,
 * What's New opens its own pages, and the subscription steps offer no Next; Back on any step while
 * a subscription step is still ahead leaves the app as Quit does. After the last step the activity
 * finishes, back to the main screen.
 */
class WizardScreen : AbstractScreen<WizardCoordinatorPresenter, WizardScreenBinding>() {
    companion object {
        private const val TAG = "WizardScreen"

        /**
         * Both phone-state steps ask for the same permission. Steps missing from these tables only
         * show their title and Next.
         */
        private val PERMISSIONS = mapOf(
            EWizardScreenList.SUBSCRIPTION_PHONE_STATE to Manifest.permission.READ_PHONE_STATE,
            EWizardScreenList.PHONE_STATE to Manifest.permission.READ_PHONE_STATE,
            EWizardScreenList.LOCATION_PERMISSION to Manifest.permission.ACCESS_FINE_LOCATION,
            EWizardScreenList.MICROPHONE_PERMISSION to Manifest.permission.RECORD_AUDIO,
            EWizardScreenList.BLUETOOTH_PERMISSIONS to Manifest.permission.BLUETOOTH_CONNECT,
            EWizardScreenList.POST_NOTIFICATION_PERMISSIONS to Manifest.permission.POST_NOTIFICATIONS
        )
        private val SUBSCRIPTION_STEPS = setOf(EWizardScreenList.SUBSCRIPTION_INTRO, EWizardScreenList.SUBSCRIPTION)
        /**
         * Both pages are opened with a package: URI naming this app.
         */
        private val SYSTEM_PAGES = mapOf(
            EWizardScreenList.DOZE_MODE to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            EWizardScreenList.CALL_HEAD to Settings.ACTION_MANAGE_OVERLAY_PERMISSION
        )
    }

    /**
     * Starts before the first step, so the first showNextStep lands on index 0.
     */
    private var mStep = -1
    private lateinit var mBackQuits: OnBackPressedCallback
    private lateinit var mWhatsNew: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started. Only RESULT_OK records What's New as complete and advances; any
        // other result leaves the wizard on that step, with Next still shown.
        mWhatsNew = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                presenter.storeWhatsNewComplete()
                showNextStep()
            }
        }
        binding.wizardScreenNext.setOnClickListener { showNextStep() }
        binding.wizardScreenQuit.setOnClickListener { presenter.killApplication() }
        // Starts disabled and is switched per step by showNextStep; while it is disabled, Back
        // reaches the activity's other handlers.
        mBackQuits = activity.onBackPressedDispatcher.addCallback(activity, false) { presenter.killApplication() }
        // The list is rebuilt before the first step is read from it.
        presenter.reInitListOfWizardScreens()
        showNextStep()
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    private fun showNextStep() {
        val steps = presenter.getWizardList()
        // Advances before the check: with three steps, the calls move mStep to 0, 1 and 2, and the
        // fourth call finishes the activity.
        if (++mStep >= steps.size) {
            activity.finish()
            return
        }
        // The step's ordinal indexes the wizard_step_names array, so that array must follow
        // EWizardScreenList's order.
        val step = steps[mStep] as EWizardScreenList
        Log.d(TAG, "step $mStep: $step")
        binding.wizardScreenTitle.text = activity.resources.getStringArray(R.array.wizard_step_names)[step.ordinal]
        binding.wizardScreenNext.visibility = if (step in SUBSCRIPTION_STEPS) View.GONE else View.VISIBLE
        // Includes the current step, so Back quits on SUBSCRIPTION_INTRO itself and on every step
        // before a subscription step.
        mBackQuits.isEnabled = steps.drop(mStep).any { it in SUBSCRIPTION_STEPS }
        if (step == EWizardScreenList.WHATS_NEW) {
            mWhatsNew.launch(Intent(activity, WhatsNewActivity::class.java))
        }
        // The step index serves as the permission request code.
        PERMISSIONS[step]?.let { ActivityCompat.requestPermissions(activity, arrayOf(it), mStep) }
        SYSTEM_PAGES[step]?.let { activity.startActivity(Intent(it, Uri.parse("package:${activity.packageName}"))) }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Other event types fall through without effect.
        when (event.type) {
            WizardCoordinatorPresenter.Events.RESTART_ACTIVITY -> activity.recreate()
            WizardCoordinatorPresenter.Events.CLOSE_ACTIVITY -> activity.finish()
        }
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): WizardScreenBinding =
        WizardScreenBinding.inflate(inflater)

    override fun getPresenterClass(): Class<WizardCoordinatorPresenter> = WizardCoordinatorPresenter::class.java

    override fun getTitle(): String = getString(R.string.app_name)
}
