package com.lanvino.voip.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/** The app's service: it carries out the actions picked on the app's notifications. */
class VoipService : Service() {
    private val TAG = "VoipService"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: ${intent?.action}")
        when (intent?.action) {
            "NOTIFICATION_ANSWER_CALL", "NOTIFICATION_DECLINE_CALL" ->
                BriaGraph.notificationIncomingCall.handleAction(intent)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
