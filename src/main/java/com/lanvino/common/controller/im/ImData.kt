package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImMessageData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.push.fcm.FcmMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The app's instant messages; remote message sync and the XMPP accounts write into it. */
class ImData {
    // IM conversations and messages, and what the push receiver (push/fcm) reads and records.
    private val mConversations = ConcurrentHashMap<String, ImConversationData>()
    private val mMessages = CopyOnWriteArrayList<ImMessageData>()
    private val mNextConversationId = AtomicLong(1)
    private val mFcmPushChannelEvents = MutableSharedFlow<IRegistrationChannelState>(extraBufferCapacity = 64)

    /** The last message added from XMPP, so that a push repeating it is dropped. */
    @Volatile
    var lastAddedMessage: ImMessageData? = null
        private set

    /** When [lastAddedMessage] was added (ms); 0 once a push matched it. */
    @Volatile
    var lastAddedMessageTime: Long = 0L
        private set

    /** The state changes of the accounts' XMPP push channels. */
    val fcmPushChannelEvents: Flow<IRegistrationChannelState> = mFcmPushChannelEvents

    private val mMessagesAdded = MutableStateFlow(0)

    /** How many messages have been added, now and after each one. */
    val messagesAdded: StateFlow<Int> = mMessagesAdded

    /** Outgoing IMs not sent yet, their account being offline: conversation id and text. */
    private val mUnsent = CopyOnWriteArrayList<Pair<Long, String>>()

    /** Kept in a field: the accounts hold it weakly. */
    private val mPushChannelObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            if (channelId.channel == ERegistrationChannel.XmppPush) mFcmPushChannelEvents.tryEmit(state)
            if (channelId.channel == ERegistrationChannel.Xmpp && state.state == ERegistrationState.Registered) sendUnsent()
        }
    }

    /** The one-on-one conversation keyed `XMPP|<account bare JID>|<remote bare JID>`, if any. */
    fun getConversationByParticipants(key: String): ImConversationData? = mConversations[key]

    /** The messages of the conversation [conversationId], oldest first. */
    fun getMessages(conversationId: Long): List<ImMessageData> = mMessages.filter { it.conversationId == conversationId }

    /** The conversation of [account] with [remoteAddress] (bare JIDs), created if new. */
    fun getOrCreateConversation(account: String, remoteAddress: String): ImConversationData =
        getOrCreateConversation("XMPP|$account|$remoteAddress")

    /** The conversation keyed [participants] (as [getConversationByParticipants]), created if new. */
    fun getOrCreateConversation(participants: String): ImConversationData =
        mConversations.computeIfAbsent(participants) { ImConversationData(mNextConversationId.getAndIncrement(), it) }

    /**
     * Adds an IM received over XMPP by [account] from [remoteAddress] (bare JIDs), creating their
     * conversation. It takes the place of the same message shown earlier from a push, read if that
     * was; returns whether there was one.
     */
    fun addMessage(account: String, remoteAddress: String, message: String): Boolean {
        val conversation = getOrCreateConversation(account, remoteAddress)
        val pushed = mMessages.indexOfFirst { it.conversationId == conversation.id && it.fcmNotified && it.message == message }
        val added = ImMessageData(conversation.id, remoteAddress, message, false, read = pushed >= 0 && mMessages[pushed].read)
        if (pushed >= 0) mMessages[pushed] = added else mMessages.add(added)
        mMessagesAdded.update { it + 1 }
        lastAddedMessage = added
        lastAddedMessageTime = System.currentTimeMillis()
        return pushed >= 0
    }

    fun resetLastAddedMessageTime() {
        lastAddedMessageTime = 0L
    }

    /** Records an IM shown from a push, until the same message arrives over XMPP. */
    fun addMessageAsFcmNotified(fcmMessage: FcmMessage) {
        val conversation = getOrCreateConversation(fcmMessage.account, fcmMessage.sender)
        mMessages.add(ImMessageData(conversation.id, fcmMessage.sender, fcmMessage.body, false, true))
        mMessagesAdded.update { it + 1 }
    }

    /**
     * Adds [text] as an outgoing IM of the conversation [conversationId] and sends it through its
     * account; an account that is offline is brought online and sends it once connected.
     */
    fun sendMessage(conversationId: Long, text: String) {
        mMessages.add(ImMessageData(conversationId, null, text, true))
        mMessagesAdded.update { it + 1 }
        mUnsent.add(conversationId to text)
        sendUnsent()
    }

    private fun sendUnsent() {
        for (unsent in mUnsent) {
            val (account, remoteAddress) = accountAndRemote(unsent.first) ?: continue
            if (account.xmppAccount?.sendMessage(remoteAddress, unsent.second) == true) mUnsent.remove(unsent) else account.forceForeground()
        }
    }

    /** The XMPP account of the conversation [conversationId], and its remote address. */
    private fun accountAndRemote(conversationId: Long): Pair<Account, String>? {
        val (_, own, remoteAddress) = mConversations.values.firstOrNull { it.id == conversationId }?.participants?.split('|') ?: return null
        val account = BriaGraph.accounts.getAccount {
            it.type == EAccountType.Xmpp && "${it.getStr(EAccountSetting.UserName)}@${it.getStr(EAccountSetting.Domain)}" == own
        } ?: return null
        return account to remoteAddress
    }

    /** Marks the incoming messages of the conversation [conversationId] read, and tells the sender. */
    fun markAsRead(conversationId: Long) {
        mMessages.filter { it.conversationId == conversationId }.forEach { it.read = true }
        accountAndRemote(conversationId)?.let { (account, remoteAddress) -> account.xmppAccount?.sendReadMarker(remoteAddress) }
    }

    /** Passes the state changes of the accounts' XMPP push channels on to [fcmPushChannelEvents]. */
    fun watchPushChannels(accounts: IAccounts) {
        accounts.attachStateObserver(mPushChannelObserver)
    }
}
