/*
 * A started service that runs one notification action per start request and then stops that
 * request: call answer and decline go to the incoming-call notification handler, snooze hides an
 * active notification and reposts it later, and mark-as-read queues the message and cancels its
 * notification. It cannot be bound, and START_NOT_STICKY keeps a killed process from being
 * restarted for it.
 */
package com.lanvino.voip.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.push.fcm.FCMMarkAsReadHelper
import com.lanvino.common.push.fcm.MessageToMarkAsRead
import com.lanvino.common.push.fcm.NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_RECEIVED_MESSAGE
import com.lanvino.common.push.fcm.NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_MESSAGE
import com.lanvino.common.push.fcm.NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_TIME
import com.lanvino.common.push.fcm.NOTIFICATION_MARK_AS_READ_IM_CONVERSATION_ID
import com.lanvino.common.push.fcm.NOTIFICATION_MARK_AS_READ_IM_MESSAGE_TEXT
import com.lanvino.common.push.fcm.NOTIFICATION_MARK_AS_READ_IM_NOTIFICATION_ID
import com.lanvino.common.push.fcm.NOTIFICATION_SNOOZE_EXTRA
import com.lanvino.common.util.Log

/** The app's service: it carries out the actions picked on the app's notifications. */
class VoipService : Service() {
    private val TAG = "VoipService"

    companion object {
        /** How long a snoozed IM notification stays away. */
        const val SNOOZE_DELAY_MS = 10 * 60 * 1000L
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: ${intent?.action}")
        // Unknown or missing actions, including a null intent, fall through and only stop the
        // request.
        when (intent?.action) {
            "NOTIFICATION_ANSWER_CALL", "NOTIFICATION_DECLINE_CALL" ->
                BriaGraph.notificationIncomingCall.handleAction(intent)
            "NOTIFICATION_SNOOZE" -> snooze(intent.getIntExtra(NOTIFICATION_SNOOZE_EXTRA, -1))
            "NOTIFICATION_FCM_MARK_AS_READ" -> markAsRead(intent)
        }
        // Stopping by startId ends the service only if this is the latest start request, so a
        // newer pending action is not cut off.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Takes the notification off the screen and posts it again after [SNOOZE_DELAY_MS]. */
    private fun snooze(notificationId: Int) {
        // Keeps the Notification from the system's active list before cancelling it; if no active
        // notification has the id, including the -1 used when the extra is absent, nothing
        // happens.
        val posted = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
            .firstOrNull { it.id == notificationId }?.notification ?: return
        BriaGraph.notificationManager.cancel(notificationId)
        // Reposts the kept Notification under the same id after 10 * 60 * 1000 = 600000 ms, on the
        // main looper rather than tied to this service instance, which stopSelf ends right after
        // snooze returns.
        Handler(Looper.getMainLooper()).postDelayed({
            BriaGraph.notificationManager.notify(notificationId, posted)
        }, SNOOZE_DELAY_MS)
    }

    /** Queues the message to be marked read once its account is online, and removes the notification. */
    private fun markAsRead(intent: Intent) {
        val notificationId = intent.getIntExtra(NOTIFICATION_MARK_AS_READ_IM_NOTIFICATION_ID, -1)
        FCMMarkAsReadHelper.addNewMessageToRead(
            MessageToMarkAsRead(
                intent.getLongExtra(NOTIFICATION_MARK_AS_READ_IM_CONVERSATION_ID, -1),
                notificationId,
                intent.getStringExtra(NOTIFICATION_MARK_AS_READ_IM_MESSAGE_TEXT).orEmpty(),
                intent.getStringExtra(NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_RECEIVED_MESSAGE).orEmpty(),
                intent.getStringExtra(NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_MESSAGE),
                intent.getLongExtra(NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_TIME, 0)
            )
        )
        BriaGraph.notificationManager.cancel(notificationId)
    }
}
