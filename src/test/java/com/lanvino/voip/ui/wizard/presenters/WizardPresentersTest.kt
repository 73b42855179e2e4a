package com.lanvino.voip.ui.wizard.presenters

import android.Manifest
import android.graphics.Color
import android.os.Process
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.wizard.WizardManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class WizardPresentersTest {
    private class WizardScreen : AbstractScreen<WizardCoordinatorPresenter, ViewBinding>() {
        val events = ArrayList<Any>()
        override fun onPresenterEvent(event: PresenterEvent) { events.add(event.type) }
        override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding = throw UnsupportedOperationException()
        override fun getPresenterClass(): Class<WizardCoordinatorPresenter> = WizardCoordinatorPresenter::class.java
        override fun getTitle(): String = ""
    }

    @Test
    fun whatsNewHasOnePagePerTitleAndIsRecordedAsSeen() {
        val presenter = WhatsNewPresenter()
        assertEquals(listOf(
            WhatsNewInfo(R.drawable.whats_new_light, "Welcome to Lanvino", "Sign in once and Lanvino sets itself up.", false),
            WhatsNewInfo(R.drawable.whats_new_light, "Calls and messages in one place", "Call, chat and join conferences from the same app.", false)
        ), presenter.data)
        assertTrue(presenter.shouldShowSkipButton())

        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(listOf(R.drawable.whats_new_dark, R.drawable.whats_new_dark), presenter.data.map { it.imageResId })

        BriaGraph.settings.set(ESetting.ColorNavBar, "#F0F0F0")
        assertEquals(Color.BLACK, presenter.navBarContrastColor)

        assertTrue(WizardManager.Screen.WHATS_NEW in BriaGraph.wizardManager.getScreens())
        presenter.storeWhatsNewSetting()
        assertFalse(WizardManager.Screen.WHATS_NEW in BriaGraph.wizardManager.getScreens())
    }

    @Test
    fun wizardListFollowsTheDueScreensInOrder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BriaGraph.billingService.subscriptionLicensing(true)
        val presenter = WizardCoordinatorPresenter()
        assertEquals(emptyList<Any>(), presenter.getWizardList())

        presenter.reInitListOfWizardScreens()
        assertEquals(listOf(
            EWizardScreenList.PHONE_STATE, EWizardScreenList.LOCATION_PERMISSION, EWizardScreenList.DOZE_MODE,
            EWizardScreenList.CALL_HEAD, EWizardScreenList.BLUETOOTH_PERMISSIONS,
            EWizardScreenList.POST_NOTIFICATION_PERMISSIONS, EWizardScreenList.WHATS_NEW,
            EWizardScreenList.SUBSCRIPTION_INTRO, EWizardScreenList.SUBSCRIPTION
        ), presenter.getWizardList())
    }

    @Test
    fun subscriptionChangeWhileUnlicensedRestartsTheWizard() {
        val presenter = WizardCoordinatorPresenter()
        val screen = WizardScreen()
        presenter.subscribe(screen)
        val publish = BriaGraph.coordinatedEventAggregatorPublishSide

        publish.sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null)
        BriaGraph.billingService.subscriptionLicensing(true)
        publish.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null)
        publish.sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null)
        presenter.unsubscribe(screen)
        publish.sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null)

        assertEquals(listOf<Any>(WizardCoordinatorPresenter.Events.RESTART_ACTIVITY), screen.events)
    }

    @Test
    fun quittingEndsTheAppProcess() {
        WizardCoordinatorPresenter().killApplication()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
