package com.lanvino.common.modules.android

import android.content.Context
import android.provider.Settings

/** Which permissions the user has given the app. */
class PermissionChecker(context: Context) {
    private val mSpecialPermissions = SpecialPermissions(context.applicationContext)

    /** The permissions given on the system's own settings pages rather than by a request. */
    fun getSpecialPermissions(): SpecialPermissions = mSpecialPermissions

    class SpecialPermissions(private val mContext: Context) {
        /** May the app show its windows over other apps. */
        fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(mContext)
    }
}
