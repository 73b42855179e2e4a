package com.lanvino.common.util

import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Facts about the app's build and the system it runs on.
 */
object Utils {
    /** The ringtone bundled with the app, in res/raw. */
    private const val APP_RINGTONE_RAW_NAME = "chromebook_ringtone"

    /** The android.resource URI of the app's bundled ringtone. */
    fun getAppRingtoneUriStr(context: Context): String {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/raw/" +
                APP_RINGTONE_RAW_NAME
    }

    object Build {
        /** True for a debuggable build of the app. */
        fun isDebug(context: Context): Boolean {
            return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }
    }

    object System {
        /** ChromeOS runs Android apps through ARC, which declares these system features. */
        private const val FEATURE_ARC = "org.chromium.arc"
        private const val FEATURE_ARC_DEVICE_MANAGEMENT = "org.chromium.arc.device_management"

        fun isChromebook(context: Context): Boolean {
            val packageManager: PackageManager = context.packageManager
            return packageManager.hasSystemFeature(FEATURE_ARC) ||
                    packageManager.hasSystemFeature(FEATURE_ARC_DEVICE_MANAGEMENT)
        }
    }
}
