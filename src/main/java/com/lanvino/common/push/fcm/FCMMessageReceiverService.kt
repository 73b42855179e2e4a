/*
 * Handles incoming FCM data pushes: each message is logged, passed to PushMessageHelper, then
 * checked against the last message added to imData so that a push repeating it is dropped. When
 * the account, sender, unread count and body are all present and the app is in the background, a
 * conversation already in the database without a nickname gets a local notification with reply,
 * snooze and mark-as-read actions. A push carrying a nickname gets a plain notification that opens
 * the MUC screen. Any other case only calls forceForeground on the matching account. The top-level
 * functions build that notification and its PendingIntents.
 */
package com.lanvino.common.push.fcm

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.push.PushMessageHelper
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date
import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.lanvino.common.BriaApplication
import com.lanvino.common.R
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification
import com.lanvino.common.modules.ModuleClassFinder

/**
 * Runs as the FirebaseMessagingService for the app; holds no state of its own, reading everything
 * from BriaGraph on each call.
 */
class FCMMessageReceiverService : FirebaseMessagingService() {

    /**
     * Steps run in a fixed order: log, hand the push to PushMessageHelper, filter duplicates, then
     * pick one of three notification paths; an early return only skips the later steps.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val context = BriaGraph.application

        EntryPointTracker.track("FCMMessageReceiverService")
        // Read on every message, so a settings change applies to the next push without restarting
        // the service.
        val maxLogging: Boolean = BriaGraph.settings
            .getBool(ESetting.MaxLogging) || Utils.Build.isDebug(context)

        if (maxLogging)
            Log.d("FCMMessageReceiverService", "123asd FCM message - onMessageReceived: ${messageToString(remoteMessage)}")

        // Called before any filtering, so PushMessageHelper sees every push, including those
        // dropped below as duplicates.
        PushMessageHelper.consume(remoteMessage, this)

        //------------------------------------------------------------------------------------------

        val account: String? = remoteMessage.data["account"]
        // These literal keys match the USING_ACCOUNT, MESSAGE_SENDER and related constants at the
        // bottom of the file.
        val sender: String? = remoteMessage.data["sender"]
        // Keeps only the part before the first "/", so "user@host/device" becomes "user@host";
        // with no "/" the whole value is kept, and a null sender stays null.
        val senderId = sender?.substringBefore("/")
        val unreadIms: String? = remoteMessage.data["unread-messages"]
        val messageBody: String? = remoteMessage.data["body"]
        val pushNicknames: String? = remoteMessage.data["nickname"]

        // Read once here, before the duplicate check, and used only later to suppress
        // notifications.
        val isAppOnForeground = AndroidUtils.isAppOnForeground()
        val imData = BriaGraph.imData

        //-----------------------------------------------------------------------------------------
        //filter duplicate message
        if (imData.lastAddedMessage != null) {

            //get difference in minutes
            val timeDiffMins = (Date().time - imData.lastAddedMessageTime) / 1000 / 60

            // Turns an identifier like "XMPP|user|host:port" into "user@host": it drops up to the
            // first "|", swaps the next "|" for "@" and cuts at ":", then compares the result with
            // the push's account; the first match wins.
            var matchedAccount: Account? = null
            for (candidate in BriaGraph.accounts.getAccounts()) {
                if (candidate.data.identifier.substringAfter("|").replace("|", "@")
                        .substringBefore(":") == account
                ) {
                    matchedAccount = candidate
                    break
                }
            }

            // Logs every input of both duplicate rules below, even when neither of them fires.
            if (maxLogging)
                Log.d(
                    "FCMMessageReceiverService",
                    "onMessageReceived: duplicate condition\n" +
                            "imData.lastMessage: ${imData.lastAddedMessage?.message}" +
                            "\nFCM message: $messageBody" +
                            " \nlastMessageRemoteAddress: ${imData.lastAddedMessage?.remoteAddress}" +
                            "\nsender: $senderId" +
                            "\nimLastMessageTime: ${imData.lastAddedMessageTime}" +
                            "\ncurrentTime: ${Date().time}" +
                            "\ntime difference in minutes: $timeDiffMins" +
                            "\naccount: ${matchedAccount?.identifier}" +
                            "\npushRegistered: ${matchedAccount?.isPushRegistered}"
                )

            // Skipped only when body, bare sender and timing all match. The minutes come from
            // integer division, so a gap of 599 000 ms gives 9 and is dropped, while 600 000 ms
            // gives 10 and passes. A stored time of 0 never counts as a duplicate.
            if (imData.lastAddedMessage?.message == messageBody) {
                if (imData.lastAddedMessage?.remoteAddress == senderId) {
                    if (timeDiffMins < 10 && imData.lastAddedMessageTime != 0L) {
                        Log.d("FCMMessageReceiverService", "Skipping duplicate message.")
                        // reset value
                        imData.resetLastAddedMessageTime()
                        return
                    }
                }
            }

            // Separate from the content check: whenever a last message exists, a push for a
            // matched account that is not push registered is dropped, whatever its text.
            if (matchedAccount != null && !matchedAccount.isPushRegistered) {
                Log.d("FCMMessageReceiverService", "Skipping duplicate message.")
                // reset value
                imData.resetLastAddedMessageTime()
                return
            }
        }

        //-----------------------------------------------------------------------------------------
        //check if all notify params available
        if (account != null && senderId != null && unreadIms != null && messageBody != null) {
            //-----------------------------------------------------------------
            //if app is in foreground
            if (isAppOnForeground) {
                //do nothing

            } else {
                //-----------------------------------------------------------------
                //check if chat exist in DB
                val conversation =
                    imData.getConversationByParticipants("XMPP|$account|$senderId")

                //-----------------------------------------------------------------
                //if conversation exists we can display local notification
                if (conversation != null && pushNicknames == null) {

                    // toInt throws NumberFormatException if the unread count is not numeric, and
                    // in that case no notification is shown.
                    imData.addMessageAsFcmNotified(
                        FcmMessage(
                            account, senderId, unreadIms.toInt(), messageBody
                        )
                    )

                    // The sender id serves both as the sending account and as the title; the title
                    // later becomes the participant part of the tap intent.
                    showImFcmNotification(
                        maxLogging,
                        context,
                        account,
                        senderId,
                        senderId,
                        messageBody,
                        remoteMessage.sentTime,
                        false,
                        conversation
                    )
                } else if (pushNicknames != null) {
                    // The nickname is the title and isMuc is true, so no conversation is passed:
                    // the notification gets no actions and falls back to the fixed notification
                    // id.
                    showImFcmNotification(
                        maxLogging,
                        context,
                        account,
                        senderId,
                        pushNicknames,
                        messageBody,
                        remoteMessage.sentTime,
                        true,
                        null
                    )
                } else {
                    // Reached when no conversation exists and no nickname was sent; it uses the
                    // same identifier matching as above. If no account matches, nothing happens.
                    val matchedAccount =
                        BriaGraph.accounts.getAccounts().find {
                            it.getIdentifier()
                                .substringAfter("|")
                                .replace("|", "@")
                                .substringBefore(":") == account
                        }
                    matchedAccount?.forceForeground()
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        Log.w("FCMMessageReceiverService", "FCM token changed")
        // Saving is left to PushMessageHelper; only a warning that the token changed is logged
        // here.
        PushMessageHelper.savePushToken(this, token)
    }
}

private const val TAG = "FCMMessageReceiverService"

/**
 * Keys read from the push data map by messageToString.
 */
private val USING_ACCOUNT = "account"
private val MESSAGE_SENDER = "sender"
private val MESSAGE_BODY = "body"
private val MESSAGE_UNREAD_MESSAGES_NUMBER = "unread-messages"
private val MESSAGE_NICKNAME = "nickname"

val NOTIFICATION_SNOOZE_EXTRA = "NOTIFICATION_SNOOZE_EXTRA"
private val NOTIFICATION_SNOOZE_IM_TEXT_EXTRA = "NOTIFICATION_SNOOZE_IM_TEXT_EXTRA"
private val NOTIFICATION_SNOOZE_IS_GROUP_CHAT = "NOTIFICATION_SNOOZE_IS_GROUP_CHAT"
/**
 * Public extra keys for the mark-as-read intent, read by code outside this file.
 */
const val NOTIFICATION_MARK_AS_READ_IM_CONVERSATION_ID = "NOTIFICATION_MARK_AS_READ_IM_CONVERSATION_ID"
const val NOTIFICATION_MARK_AS_READ_IM_MESSAGE_TEXT = "NOTIFICATION_MARK_AS_READ_IM_MESSAGE_TEXT"
const val NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_RECEIVED_MESSAGE = "NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_RECEIVED_MESSAGE"
const val NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_MESSAGE = "NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_MESSAGE"
const val NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_TIME = "NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_TIME"
const val NOTIFICATION_MARK_AS_READ_IM_NOTIFICATION_ID = "NOTIFICATION_MARK_AS_READ_IM_NOTIFICATION_ID"

/**
 * Builds the notification first, then posts it only if both permission checks pass; a missing
 * permission returns without posting anything.
 */
fun showImFcmNotification(
  maxLogging: Boolean,
  mAppContext: Context,
  usingAccount: String,
  accountSendingMessage: String?,
  title: String?,
  message: String?,
  sentTime: Long,
  isMuc: Boolean = false,
  imConversation: ImConversationData?
) {
  if (maxLogging) Log.d(
    TAG, "showImFcmNotification: \n" +
        "usingAccount: $usingAccount\n" +
        "accountSendingMessage: $accountSendingMessage\n" +
        "title: $title\n" +
        "message: $message\n" +
        "isMuc: $isMuc\n" +
        "imConversation: $imConversation"
  )

  // PendingIntents compare equal by request code and intent without extras, so every one-on-one
  // notification shares the -1 intent. FLAG_UPDATE_CURRENT makes the newest push's extras the ones
  // used on tap.
  val contentPendingIntent = if (isMuc) PendingIntent.getActivity(BriaApplication.getInstance(), -4, getMucNavigationIntent(),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  else PendingIntent.getActivity(BriaApplication.getInstance(), -1, getImNavigationIntent(usingAccount, title), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  // The conversation id keeps one notification per conversation; toInt keeps only the low 32 bits
  // of the Long.
  val notifId: Long = imConversation?.id ?: 156548L

  val notification = NotificationCompat.Builder(mAppContext, "im_channel_id_updated_updated")
      .setColor(BriaGraph.branding.colorBrandTint.value)
      .setContentIntent(contentPendingIntent)
      .setContentTitle(title)
      .setContentText(message)
      .setColor(BriaGraph.branding.colorBrandTint.value)
      .addNotificationOptionReply(mAppContext, notifId.toInt(), imConversation)
      .addNotificationOptionSnooze(mAppContext, notifId.toInt(), imConversation)
      .addNotificationOptionMarkAsRead(mAppContext, notifId.toInt(), message ?: "", imConversation, accountSendingMessage, usingAccount, sentTime)
      .setSmallIcon(R.drawable.ic_stat_notify_im)

  // The permission checker is consulted first; the system permission check below can still block
  // posting.
  val notificationManager = BriaGraph.notificationManager
  if (!BriaGraph.permissionChecker.postNotification) return

  if (ActivityCompat.checkSelfPermission(
      BriaGraph.application,
      Manifest.permission.POST_NOTIFICATIONS
    ) != PackageManager.PERMISSION_GRANTED
  ) {
    return
  }

  // Posting with an id that is already shown replaces that notification rather than adding
  // another.
  notificationManager.notify(notifId.toInt(), notification.build())
}


/**
 * Adds a reply action only when a conversation is known, since the reply intent needs its id as a
 * OneOnOneId.
 */
private fun NotificationCompat.Builder.addNotificationOptionReply(
  mAppContext: Context,
  notifId: Int,
  info: ImConversationData?
): NotificationCompat.Builder {
  // UseCaseReplyToOneOnOneConversationFromNotification is only available for one on one reply for now
  if (info == null) {
    return this
  }

  val broadcastReplyIntent = BriaGraph.useCaseReplyToOneOnOneConversationFromNotificationIntentCreator()
      .createBroadcastIntent(
        ConversationId.OneOnOneId(info.id),
        notifId
      )

  // Text typed in the reply field is stored under REMOTE_INPUT_KEY, which the reply use case
  // reads.
  val remoteInput = RemoteInput.Builder(UseCaseReplyToOneOnOneConversationFromNotification.REMOTE_INPUT_KEY)
      .setLabel(mAppContext.getString(R.string.tReplyLabel))
      .build()

  // FLAG_MUTABLE is needed so the system can add the typed reply to the intent; the notification
  // id as request code keeps one reply intent per conversation.
  val replyPendingIntent = PendingIntent.getBroadcast(
    mAppContext,
    notifId,
    broadcastReplyIntent,
    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
  )

  val action = NotificationCompat.Action.Builder(R.drawable.ic_reply, mAppContext.getString(R.string.tReply), replyPendingIntent)
      .addRemoteInput(remoteInput)
      .setAllowGeneratedReplies(true)
      .build()

  addAction(action)
  return this
}

/**
 * Snooze is added only for a known conversation and always marked as not a group chat.
 */
private fun NotificationCompat.Builder.addNotificationOptionSnooze(
  mAppContext: Context,
  notifId: Int,
  info: ImConversationData?
): NotificationCompat.Builder {
  if (info == null) {
    return this
  }
  val snoozeIntent = Intent(mAppContext, ModuleClassFinder.getInstance().serviceClass).apply {
    action = "NOTIFICATION_SNOOZE"
    putExtra(NOTIFICATION_SNOOZE_EXTRA, notifId)
    putExtra(NOTIFICATION_SNOOZE_IM_TEXT_EXTRA, info.id)
    putExtra(NOTIFICATION_SNOOZE_IS_GROUP_CHAT, false)
  }
  // Shares the notifId request code with the mark-as-read intent but uses a different action, so
  // the two PendingIntents stay separate.
  val snoozePendingIntent = PendingIntent.getService(mAppContext, notifId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  val action = NotificationCompat.Action.Builder(R.drawable.ic_snooze, mAppContext.getString(R.string.tSnooze), snoozePendingIntent).build()

  addAction(action)
  return this
}

/**
 * Packs the conversation, notification id, text, both accounts and the sent time into the intent,
 * so the handling service needs nothing more from the push.
 */
private fun NotificationCompat.Builder.addNotificationOptionMarkAsRead(
  mAppContext: Context,
  notifId: Int,
  messageText: String,
  info: ImConversationData?,
  accountSendingMessage: String?,
  accountReceivingMessage: String,
  sentTime: Long
): NotificationCompat.Builder {
  if (info == null) {
    return this
  }
  val markAsReadIntent = Intent(mAppContext, ModuleClassFinder.getInstance().serviceClass).apply {
    action = "NOTIFICATION_FCM_MARK_AS_READ"
    putExtra(NOTIFICATION_MARK_AS_READ_IM_CONVERSATION_ID, info.id)
    putExtra(NOTIFICATION_MARK_AS_READ_IM_NOTIFICATION_ID, notifId)
    putExtra(NOTIFICATION_MARK_AS_READ_IM_MESSAGE_TEXT, messageText)
    putExtra(NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_RECEIVED_MESSAGE, accountReceivingMessage)
    putExtra(NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_MESSAGE, accountSendingMessage)
    putExtra(NOTIFICATION_MARK_AS_READ_IM_ACCOUNT_SENT_TIME, sentTime)
  }
  val markAsReadPendingIntent = PendingIntent.getService(mAppContext, notifId, markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  val action = NotificationCompat.Action.Builder(R.drawable.ic_mark_as_read, mAppContext.getString(R.string.tMarkAsRead), markAsReadPendingIntent).build()

  addAction(action)
  return this
}

/**
 * The participants extra uses the same "XMPP|account|peer" form used to look up the conversation
 * in onMessageReceived.
 */
private fun getImNavigationIntent(usingAccount: String, title: String?): Intent {
  val intent = Intent(BriaApplication.getInstance(), ModuleClassFinder.getInstance().mainActivityClass)
  intent.action = "ACTION_UNREAD_FCM_IM"
  intent.putExtra("UNREAD_FCM_IM_PARTICIPANTS_EXTRA", "XMPP|$usingAccount|$title")
  intent.putExtra("FCM_IM_ACCOUNT_OBSERVED", usingAccount)
  return intent
}

/**
 * Carries no extras, so tapping it opens the MUC screen without picking a conversation.
 */
private fun getMucNavigationIntent(): Intent {
  val intent = Intent(BriaApplication.getInstance(), ModuleClassFinder.getInstance().mainActivityClass)
  intent.action = "ACTION_UNREAD_FCM_MUC"
  return intent
}

/**
 * Used only for debug logging; it prints the message's metadata and then the four data fields this
 * file reads.
 */
internal fun messageToString(message: RemoteMessage): String {
  return StringBuilder()
      .appendLine()
      .appendLine("id: ${message.messageId}")
      .appendLine("to: ${message.to}")
      .appendLine("messageType: ${message.messageType}")
      .appendLine("from: ${message.from}")
      .appendLine("collapseKey: ${message.collapseKey}")
      .appendLine("notification: ${message.notification}")
      .appendLine("notification Body: ${message.notification?.body}")
      .appendLine("original priority: ${message.originalPriority}")
      .appendLine("priority: ${message.priority}")
      .appendLine("rawData: ${message.rawData}")
      .appendLine("sentTime: ${message.sentTime}")
      .appendLine("senderId: ${message.senderId}")
      .appendLine("ttl: ${message.ttl}")
      .appendLine("usingAccount: ${message.data[USING_ACCOUNT]}")
      .appendLine("sender: ${message.data[MESSAGE_SENDER]}")
      .appendLine("unreadMessages: ${message.data[MESSAGE_UNREAD_MESSAGES_NUMBER]}")
      .append("messageBody: ${message.data[MESSAGE_BODY]}")
      .toString()
}
