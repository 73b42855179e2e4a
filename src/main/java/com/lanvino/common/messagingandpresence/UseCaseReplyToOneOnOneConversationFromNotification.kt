package com.lanvino.common.messagingandpresence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Sends the text typed into an IM notification's reply field to its one-on-one conversation, then
 * removes the notification.
 */
class UseCaseReplyToOneOnOneConversationFromNotification(
    private val imData: ImData,
    private val notificationManager: NotificationManagerCompat
) {
    companion object {
        private const val TAG = "UseCaseReplyToOneOnOneConversationFromNotification"

        /** The RemoteInput key the typed reply is delivered under. */
        const val REMOTE_INPUT_KEY = "REMOTE_INPUT_KEY_REPLY"
        private const val EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID"
        private const val EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID"
    }

    fun execute(conversationId: ConversationId, notificationId: Int, text: String) {
        when (conversationId) {
            is ConversationId.OneOnOneId -> imData.sendMessage(conversationId.id, text)
        }
        notificationManager.cancel(notificationId)
    }

    /** Builds the broadcast that the notification's reply action sends to [Receiver]. */
    class IntentCreator(private val context: Context) {
        fun createBroadcastIntent(conversationId: ConversationId, notificationId: Int): Intent =
            Intent(context, Receiver::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, when (conversationId) {
                    is ConversationId.OneOnOneId -> conversationId.id
                })
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
    }

    /** Receives the reply action's broadcast, with the typed text under [REMOTE_INPUT_KEY]. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(REMOTE_INPUT_KEY)
            if (text.isNullOrEmpty()) {
                Log.w(TAG, "Reply without text")
                return
            }
            BriaGraph.useCaseReplyToOneOnOneConversationFromNotification.execute(
                ConversationId.OneOnOneId(intent.getLongExtra(EXTRA_CONVERSATION_ID, -1)),
                intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1),
                text.toString()
            )
        }
    }
}
