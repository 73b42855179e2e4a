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

class FCMMessageReceiverService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val context = BriaGraph.application

        EntryPointTracker.track("FCMMessageReceiverService")
        val maxLogging: Boolean = BriaGraph.settings
            .getBool(ESetting.MaxLogging) || Utils.Build.isDebug(context)

        if (maxLogging)
            Log.d("FCMMessageReceiverService", "123asd FCM message - onMessageReceived: ${messageToString(remoteMessage)}")

        // Generic push handling runs for every message, before the duplicate filter below can
        // return.
        PushMessageHelper.consume(remoteMessage, this)

        //------------------------------------------------------------------------------------------

        val account: String? = remoteMessage.data["account"]
        val sender: String? = remoteMessage.data["sender"]
        // "user@host/res" becomes "user@host"; a sender without "/" is kept whole.
        val senderId = sender?.substringBefore("/")
        val unreadIms: String? = remoteMessage.data["unread-messages"]
        val messageBody: String? = remoteMessage.data["body"]
        val pushNicknames: String? = remoteMessage.data["nickname"]

        val isAppOnForeground = AndroidUtils.isAppOnForeground()
        val imData = BriaGraph.imData

        //-----------------------------------------------------------------------------------------
        //filter duplicate message
        if (imData.lastAddedMessage != null) {

            //get difference in minutes
            val timeDiffMins = (Date().time - imData.lastAddedMessageTime) / 1000 / 60

            // Account key: "XMPP|user|host:5222" becomes "user|host:5222", then "user@host:5222",
            // then "user@host", and is compared with the push "account" field.
            var account1: Account? = null
            for (i in BriaGraph.accounts.getAccounts()) {
                if (i.data.identifier.substringAfter("|").replace("|", "@")
                        .substringBefore(":") == account
                ) {
                    account1 = i
                    break
                }
            }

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
                            "\naccount: ${account1?.identifier}" +
                            "\npushRegistered: ${account1?.isPushRegistered}"
                )

            // A push is skipped here only when body, sender and a nonzero timestamp all match
            // within the time window.
            if (imData.lastAddedMessage?.message == messageBody) {
                if (imData.lastAddedMessage?.remoteAddress == senderId) {
                    // Integer division floors, so 599,999 ms gives 9 and 600,000 ms gives 10; the
                    // window is just under ten minutes.
                    if (timeDiffMins < 10 && imData.lastAddedMessageTime != 0L) {
                        Log.d("FCMMessageReceiverService", "Skipping duplicate message.")
                        // reset value
                        imData.resetLastAddedMessageTime()
                        return
                    }
                }
            }

            // Reached only when a last message exists; a matched account that is not
            // push-registered drops the push.
            if (account1 != null && !account1.isPushRegistered) {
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

                    // toInt throws NumberFormatException if "unread-messages" is not an integer.
                    imData.addMessageAsFcmNotified(
                        FcmMessage(
                            account, senderId, unreadIms.toInt(), messageBody
                        )
                    )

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
                    // A nickname in the payload takes this branch whether or not a conversation
                    // exists, and no conversation is passed.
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
                    // No stored conversation and no nickname: uses the same key transform as
                    // above, and nothing happens if no account matches.
                    val account2 =
                        BriaGraph.accounts.getAccounts().find {
                            it.getIdentifier()
                                .substringAfter("|")
                                .replace("|", "@")
                                .substringBefore(":") == account
                        }
                    account2?.forceForeground()
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        Log.w("FCMMessageReceiverService", "FCM token changed")
        PushMessageHelper.savePushToken(this, token)
    }
}
