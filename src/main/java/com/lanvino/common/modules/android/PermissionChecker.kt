package com.lanvino.common.modules.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Whether the user let the app do what needs their consent. */
class PermissionChecker(private val context: Context) {
    /** True when the app may post notifications: granted (API 33+) and not blocked by the user. */
    val postNotification: Boolean
        get() = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                NotificationManagerCompat.from(context).areNotificationsEnabled()
}
