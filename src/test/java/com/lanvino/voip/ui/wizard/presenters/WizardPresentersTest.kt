/*
 * Runs the setup wizard under Robolectric, reached from the main activity once an owner is set. A
 * helper walks the pages and records each title with the permission or system settings page it
 * asked for. The tests check which steps appear and in what order, and that What's New shows once,
 * with its texts and images. They also cover the AVOID_WIZARD extra, the restart after a
 * subscription change, and that quitting kills the process.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.MainScreen
import com.lanvino.voip.ui.wizard.WhatsNewActivity
import com.lanvino.voip.ui.wizard.WhatsNewScreen
import com.lanvino.voip.ui.wizard.WizardActivity
import com.lanvino.voip.ui.wizard.WizardScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings

/** After login the launcher starts the wizard, whose screens run the wizard's presenters. */
@RunWith(RobolectricTestRunner::class)
class WizardPresentersTest {
    /**
     * Holds the main activity that started the wizard. Each launchWizard call sets it, and the
     * first test later checks it for the main screen.
     */
    private lateinit var main: ActivityController<MainActivity>

    private fun launchWizard(): ActivityController<WizardActivity> {
        BriaGraph.settings.setOwner("user")
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Once an owner is set, MainActivity is expected to start the wizard. The wizard is built
        // from that recorded intent, so any extras it carries reach the wizard.
        return Robolectric.buildActivity(WizardActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
    }

    private val ActivityController<WizardActivity>.page get() = (get().screen as WizardScreen).binding

    /** Each page with the permission, or the system page, it asked for, going on with Next while there is one. */
    private fun walk(wizard: ActivityController<WizardActivity>, whatsNew: (Intent) -> Unit = { wizard.page.wizardScreenNext.performClick() }): List<Pair<String, String?>> {
        val steps = ArrayList<Pair<String, String?>>()
        while (!wizard.get().isFinishing) {
            // A permission request counts for this page only when its request code equals the
            // number of pages recorded so far, so page i must ask with code i. An older request is
            // not credited again.
            val asked = shadowOf(wizard.get()).lastRequestedPermission?.takeIf { it.requestCode == steps.size }
            // Drains every activity started for result since the last page, so each intent is seen
            // on one page only.
            val started = generateSequence { shadowOf(wizard.get()).nextStartedActivityForResult?.intent }.toList()
            // A system settings page is recognised by data naming this package. Its action is
            // recorded only when no permission request counted.
            val page = started.singleOrNull { it.dataString == "package:${wizard.get().packageName}" }?.action
            steps.add(wizard.page.wizardScreenTitle.text.toString() to (asked?.requestedPermissions?.single() ?: page))
            // What's New is started for result; the callback must finish it and hand the result
            // back to the wizard.
            val forResult = started.lastOrNull { it.component?.className == WhatsNewActivity::class.java.name }
            when {
                forResult != null -> whatsNew(forResult)
                // With no What's New and no visible Next, the walk stops on a page that cannot be
                // passed.
                wizard.page.wizardScreenNext.visibility == View.VISIBLE -> wizard.page.wizardScreenNext.performClick()
                else -> break
            }
        }
        return steps
    }

    @Test
    fun afterLoginTheWizardWalksTheDueStepsAndWhatsNewOnceThenTheMainScreenShows() {
        RuntimeEnvironment.setQualifiers("+night")
        // Night mode and a light navigation bar colour are set before launch. With them, What's
        // New is expected to show black Next text and the dark image.
        BriaGraph.settings.set(ESetting.ColorNavBar, "#F0F0F0")
        val wizard = launchWizard()
        val pages = ArrayList<Triple<String, String, Int>>()
        assertEquals(listOf(
            "Phone state permission" to Manifest.permission.READ_PHONE_STATE,
            "Location permission" to Manifest.permission.ACCESS_FINE_LOCATION,
            "Battery optimisation" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "Call head" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "Microphone permission" to Manifest.permission.RECORD_AUDIO,
            "Bluetooth permission" to Manifest.permission.BLUETOOTH_CONNECT,
            "Notification permission" to Manifest.permission.POST_NOTIFICATIONS,
            "What's New" to null
        ), walk(wizard) { intent ->
            Robolectric.buildActivity(WhatsNewActivity::class.java, intent).setup().use { whatsNew ->
                val page = (whatsNew.get().screen as WhatsNewScreen).binding
                assertEquals(View.VISIBLE, page.whatsNewScreenSkip.visibility)
                assertEquals(Color.BLACK, page.whatsNewScreenNext.currentTextColor)
                while (!whatsNew.get().isFinishing) {
                    pages.add(Triple(page.whatsNewScreenTitle.text.toString(), page.whatsNewScreenDescription.text.toString(),
                        shadowOf(page.whatsNewScreenImage.drawable).createdFromResId))
                    page.whatsNewScreenNext.performClick()
                }
                assertEquals(Activity.RESULT_OK, shadowOf(whatsNew.get()).resultCode)
            }
            // Hands the OK result of What's New back to the wizard, which then goes on.
            shadowOf(wizard.get()).receiveResult(intent, Activity.RESULT_OK, null)
        })
        assertEquals(listOf(
            Triple("Welcome to Lanvino", "Sign in once and Lanvino sets itself up.", R.drawable.whats_new_dark),
            Triple("Calls and messages in one place", "Call, chat and join conferences from the same app.", R.drawable.whats_new_dark)
        ), pages)
        assertTrue(wizard.get().isFinishing && main.get().screen is MainScreen)

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowSettings.setCanDrawOverlays(true)
        // With battery optimisation ignored and overlays allowed, those two steps drop out. The
        // second walk ends on Notification permission, so What's New is not shown again.
        val again = walk(launchWizard()).map { it.first }
        assertEquals("Notification permission", again.last())
        assertFalse("Battery optimisation" in again || "Call head" in again)
        // Clears the activities started so far, so the next check sees only what the AVOID_WIZARD
        // launch starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val avoid = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.AVOID_WIZARD, true)
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java, avoid).setup().get()).nextStartedActivity)
    }

    @Test
    fun aSubscriptionChangeWhileUnlicensedRestartsTheWizardWhereNoOneGetsPast() {
        // Microphone access is granted up front, so its step is expected to be missing from the
        // restarted walk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val wizard = launchWizard()
        wizard.page.wizardScreenNext.performClick()
        BriaGraph.billingService.purchase("item")
        // The purchase alone does not move the wizard, which is still on its second page.
        assertEquals("Location permission", wizard.page.wizardScreenTitle.text.toString())

        BriaGraph.billingService.subscriptionLicensing(true)
        // Runs whatever the licensing change posted to the main looper before Back is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        // Back on a step before the subscription steps leaves the app too
        wizard.get().onBackPressedDispatcher.onBackPressed()
        // Robolectric only records the kill, so the same wizard can still be walked afterwards.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()) && !wizard.get().isFinishing)
        val steps = walk(wizard).map { it.first }
        // The restarted walk begins again at the first page and stops on Subscription, right after
        // What's New, because Subscription has no visible Next.
        assertEquals(listOf("Phone state permission", "What's New", "Subscription"), listOf(steps.first()) + steps.takeLast(2))
        assertFalse(wizard.get().isFinishing || "Microphone permission" in steps)

        // The app's own openings of the main screen get the wizard while a subscription is due
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val avoid = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.AVOID_WIZARD, true)
        val started = shadowOf(Robolectric.buildActivity(MainActivity::class.java, avoid).setup().get()).nextStartedActivity
        // While the subscription is due, even a launch with AVOID_WIZARD starts the wizard.
        assertEquals(WizardActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun quittingEndsTheAppProcess() {
        launchWizard().page.wizardScreenQuit.performClick()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
