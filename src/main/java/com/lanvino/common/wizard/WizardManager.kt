package com.lanvino.common.wizard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.util.Log

/**
 * Which first-run wizard screens are still due, in the order they are shown: a permission screen
 * while its permission is not granted, the battery-optimisation (doze) and call-head screens while
 * the app is not exempt / may not draw over other apps, What's New until it is seen for this app
 * version, and the subscription screens while subscription licensing is on and unlicensed.
 */
class WizardManager(
    private val context: Context,
    private val billingCtrl: BillingCtrl,
    private val licenseController: LicenseController
) {
    companion object {
        private const val TAG = "WizardManager"
        private const val PREFS = "wizard"
        private const val KEY_WHATS_NEW_SEEN_VERSION = "whatsNewSeenVersion"
    }

    enum class Screen {
        WIZARD_EULA,
        SUBSCRIPTION_PHONE_STATE,
        WIZARD_PHONE_STATE,
        WIZARD_LOCATION_PERMISSION,
        WIZARD_LOCATION_SERVICES,
        WIZARD_DOZE,
        WIZARD_CALL_HEAD,
        WIZARD_MICROPHONE_PERMISSION,
        WIZARD_BLUETOOTH_PERMISSIONS,
        WIZARD_NOTIFICATION_PERMISSIONS,
        WHATS_NEW,
        WIZARD_SUBSCRIPTION_INTRO,
        WIZARD_SUBSCRIPTION,
        WIZARD_DATA_COLLECTION
    }

    private val mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val appVersion: Long
        get() = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    fun getScreens(): List<Screen> {
        val screens = ArrayList<Screen>()
        if (!isGranted(Manifest.permission.READ_PHONE_STATE)) screens.add(Screen.WIZARD_PHONE_STATE)
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) screens.add(Screen.WIZARD_LOCATION_PERMISSION)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) screens.add(Screen.WIZARD_DOZE)
        if (!android.provider.Settings.canDrawOverlays(context)) screens.add(Screen.WIZARD_CALL_HEAD)
        if (!isGranted(Manifest.permission.RECORD_AUDIO)) screens.add(Screen.WIZARD_MICROPHONE_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            screens.add(Screen.WIZARD_BLUETOOTH_PERMISSIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            screens.add(Screen.WIZARD_NOTIFICATION_PERMISSIONS)
        }
        if (mPrefs.getLong(KEY_WHATS_NEW_SEEN_VERSION, -1L) != appVersion) screens.add(Screen.WHATS_NEW)
        if (billingCtrl.isSubscriptionLicensingEnabled && !licenseController.isLicensed) {
            screens.add(Screen.WIZARD_SUBSCRIPTION_INTRO)
            screens.add(Screen.WIZARD_SUBSCRIPTION)
        }
        Log.d(TAG, "getScreens: $screens")
        return screens
    }

    /** What's New was seen for this app version. */
    fun setWhatsNewComplete() {
        mPrefs.edit().putLong(KEY_WHATS_NEW_SEEN_VERSION, appVersion).apply()
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
