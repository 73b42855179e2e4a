package com.lanvino.common.push.fcm

import android.util.Log
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.Utils
import io.reactivex.rxkotlin.combineLatest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlowable

object FCMMarkAsReadHelper {
    private val accountsFlowable: AccountsFlowable = BriaGraph.accountsFlowable
    private val appScope: CoroutineScope = BriaGraph.appScope
    private val mAppContext: BriaApplication = BriaGraph.application
    private val _messagesToRead: MutableStateFlow<List<MessageToMarkAsRead>> = MutableStateFlow(emptyList())
    private val imData: ImData = BriaGraph.imData

    /**
     * Read once, when the object is first used; later changes to the MaxLogging setting are not
     * picked up.
     */
    private val maxLogging: Boolean = BriaGraph.settings
        .getBool(ESetting.MaxLogging) || Utils.Build.isDebug(mAppContext)

    init {
        appScope.launch {
            // A push channel change may follow an account coming online: the queue is read again.
            imData.fcmPushChannelEvents.collect { markAsReadForOnlineAccounts(_messagesToRead.value) }
        }

        appScope.launch {
            // triggered when accounts state or the list of messages changed
            accountsFlowable.flowable
                .combineLatest(_messagesToRead.asFlowable())
                .distinctUntilChanged()
                .forEach { (_, messages) -> markAsReadForOnlineAccounts(messages) }
        }
    }

    /** Marks each queued message read whose receiving account is online, and drops it from the queue. */
    private fun markAsReadForOnlineAccounts(messages: List<MessageToMarkAsRead>) {
        for (message in messages) {
            // The push's "user@host" account matched against "XMPP|user|host:port", as the receiver does.
            val account = BriaGraph.accounts.getAccounts().find {
                it.identifier.substringAfter("|").replace("|", "@").substringBefore(":") == message.receivingAccount
            }
            // Online: connected over XMPP itself, not standing in for it through push.
            if (account?.state != ERegistrationState.Registered || account.isPushRegistered) continue
            imData.markAsRead(message.conversationId)
            removeMessageFromList(message)
        }
    }

    fun addNewMessageToRead(messageToMarkAsRead: MessageToMarkAsRead) {
        if (maxLogging) Log.d(
            "FCMMarkAsReadHelper",
            "addNewMessageToRead, message: $messageToMarkAsRead"
        )
        // update retries the lambda if another thread changed the list, so the contains check and
        // the append act as one step; a message equal to one already queued is dropped.
        _messagesToRead.update { list ->
            if (!list.contains(messageToMarkAsRead)) {
                list + messageToMarkAsRead
            } else {
                list
            }
        }
    }

    private fun removeMessageFromList(messageToMarkAsRead: MessageToMarkAsRead) {
        if (maxLogging) Log.d(
            "FCMMarkAsReadHelper",
            "removeMessageFromList, message: $messageToMarkAsRead"
        )
        // minus removes only the first equal element; the guard in addNewMessageToRead keeps at
        // most one.
        _messagesToRead.update { list ->
            list - messageToMarkAsRead
        }
    }
}
