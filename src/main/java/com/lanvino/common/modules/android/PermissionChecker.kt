package com.lanvino.common.modules.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Which permissions the user has given the app. */
class PermissionChecker(private val context: Context) {
    private val mSpecialPermissions = SpecialPermissions(context.applicationContext)

    /** May the app post notifications: granted (API 33+) and not blocked by the user. */
    val postNotification: Boolean
        get() = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The permissions given on the system's own settings pages rather than by a request. */
    fun getSpecialPermissions(): SpecialPermissions = mSpecialPermissions

    class SpecialPermissions(private val mContext: Context) {
        /** May the app show its windows over other apps. */
        fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(mContext)
    }
}
