package com.lanvino.common.push

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

/** Handling shared by every push message, and the push token. */
object PushMessageHelper {
    private const val TAG = "PushMessageHelper"

    /** Runs for every push, whatever it carries; the IM fields are read by the receiver service. */
    fun consume(remoteMessage: RemoteMessage, context: Context) {
        Log.d(TAG, "Push from ${remoteMessage.from} with ${remoteMessage.data.keys} for ${context.packageName}")
    }

    /**
     * Stores the push token where push registration reads it; registration is redone when it
     * changes.
     */
    fun savePushToken(context: Context, token: String) {
        Settings.get(context).set(ESetting.GcmRegistrationId, token)
    }
}
