/*
 * Coordinates the setup wizard activity. It turns the wizard manager's screen list into screen
 * enums for the UI, and asks the view to restart when a subscription change leaves the app
 * unlicensed. It also offers helpers to end the application, record What's New completion and read
 * the wizard tweak setting. The screen list starts empty and is only filled by
 * reInitListOfWizardScreens, so getWizardList returns an empty list until that call. The event
 * listener is registered in onSubscribe and removed in onUnsubscribe, so restart events are only
 * raised while a view is subscribed.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.common.wizard.WizardManager
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

class WizardCoordinatorPresenter : AbstractPresenter() {
	private val settings: ISettings<ESetting> get() = BriaGraph.settings
	private val billingCtrl: BillingCtrl get() = BriaGraph.billingCtrl
	private val licenseController: LicenseController get() = BriaGraph.licenseController
	private val wizardManager: WizardManager get() = BriaGraph.wizardManager

	private var listOfWizardScreens: List<WizardManager.Screen> = emptyList()

	/**
	 * Every coordinated event is logged. RESTART_ACTIVITY is fired only for a subscription state
	 * change, while subscription licensing is enabled and the app is not licensed. All other
	 * events are ignored.
	 */
	private val mCoordinatedEventListener = CoordinatedEventListener { aType, aData ->
		Log.d("WizardCoordinatorPresenter", "Received event $aType. Data: $aData")
		if (aType == CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED &&
			billingCtrl.isSubscriptionLicensingEnabled &&
			!licenseController.isLicensed
		) {
			firePresenterEvent(Events.RESTART_ACTIVITY)
		}
	}

	/**
	 * Presenter events that the subscribed view handles to close or restart the wizard activity.
	 */
	enum class Events : IPresenterEventTypeEnum {

		CLOSE_ACTIVITY,
		RESTART_ACTIVITY
	}

	override fun onCreate() {
		super.onCreate()
	}

	fun reInitListOfWizardScreens() {
		// This takes a snapshot of the screen list. Later changes in the wizard manager are not
		// seen until this is called again.
		listOfWizardScreens = wizardManager.getScreens()
	}

	override fun onSubscribe() {
		super.onSubscribe()
		BriaGraph.coordinatedEventAggregatorListenerSide.setCoordinatedEventListener(mCoordinatedEventListener)
	}

	override fun onUnsubscribe() {
		super.onUnsubscribe()
		BriaGraph.coordinatedEventAggregatorListenerSide.removeCoordinatedEventListener(mCoordinatedEventListener)
	}

	/**
	 * Keeps the wizard manager's order, one enum per screen, with duplicates kept as they are.
	 */
	fun getWizardList(): List<IScreenEnum> = listOfWizardScreens.map { findScreenEnum(it) }

	/**
	 * The when has no else branch, so each Screen value must have its own mapping here. Adding a
	 * Screen value requires a matching branch before this compiles.
	 */
	private fun findScreenEnum(screen: WizardManager.Screen): EWizardScreenList =
		when (screen) {
			WizardManager.Screen.WIZARD_EULA -> EWizardScreenList.EULA
			WizardManager.Screen.SUBSCRIPTION_PHONE_STATE -> EWizardScreenList.SUBSCRIPTION_PHONE_STATE
			WizardManager.Screen.WIZARD_PHONE_STATE -> EWizardScreenList.PHONE_STATE
			WizardManager.Screen.WIZARD_LOCATION_PERMISSION -> EWizardScreenList.LOCATION_PERMISSION
			WizardManager.Screen.WIZARD_LOCATION_SERVICES -> EWizardScreenList.LOCATION_SERVICES
			WizardManager.Screen.WIZARD_DOZE -> EWizardScreenList.DOZE_MODE
			WizardManager.Screen.WIZARD_CALL_HEAD -> EWizardScreenList.CALL_HEAD
			WizardManager.Screen.WIZARD_MICROPHONE_PERMISSION -> EWizardScreenList.MICROPHONE_PERMISSION
			WizardManager.Screen.WIZARD_BLUETOOTH_PERMISSIONS -> EWizardScreenList.BLUETOOTH_PERMISSIONS
			WizardManager.Screen.WIZARD_NOTIFICATION_PERMISSIONS -> EWizardScreenList.POST_NOTIFICATION_PERMISSIONS
			WizardManager.Screen.WHATS_NEW -> EWizardScreenList.WHATS_NEW
			WizardManager.Screen.WIZARD_SUBSCRIPTION_INTRO -> EWizardScreenList.SUBSCRIPTION_INTRO
			WizardManager.Screen.WIZARD_SUBSCRIPTION -> EWizardScreenList.SUBSCRIPTION
			WizardManager.Screen.WIZARD_DATA_COLLECTION -> EWizardScreenList.DATA_COLLECTION
		}

	fun killApplication() {
		// The shutdown goes through post rather than running inside the caller. It requires the
		// application context to be a BriaApplication, or the cast fails.
		post { (context.applicationContext as BriaApplication).die() }
	}

	fun storeWhatsNewComplete() {
		wizardManager.setWhatsNewComplete()
	}

	fun isWizardTweakActivated(): Boolean {
		// Read fresh from settings on every call, so there is nothing to cache or invalidate.
		return settings.getBool(ESetting.WizardTweak)
	}
}
