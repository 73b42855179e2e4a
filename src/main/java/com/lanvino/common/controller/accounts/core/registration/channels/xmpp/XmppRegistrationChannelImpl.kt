/*
 * Create builds the engine XMPP account and its push service and attaches one handler. Register
 * starts the login only when IM presence is on, Unregister logs out, and Delete detaches the
 * handler and drops the objects. Registering is set by registerAction() itself, and the engine's
 * Connected, Disconnected and Failed events replace it, so the 30 second timeout runs between the
 * two. mSdkLock is shared by the status callback and deleteAction(), so the engine's account and
 * the state change together.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import android.content.Context
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiPush
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.XmppAccountHandler
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.XmppCommon
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.push.fcm.showImFcmNotification
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import java.util.EnumSet

/**
 * Logs the account in and out of its XMPP server through the engine's XMPP account, and publishes
 * the engine's objects (account and push service) as [ERegistrationChannelData.XmppSdkObjects].
 * Engine callbacks set the state on the engine's thread; the roster, the server's rooms and received
 * messages the engine hands over go to the buddies, the chat rooms and the IMs; a message in the
 * background posts the IM notification a push would, unless a push showed it already.
 */
class XmppRegistrationChannelImpl(
    private val context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    accountData: AccountData,
    observer: IRegistrationChannelObserver,
    id: String,
    private val mSettings: ISettingsReader<ESetting>
) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    companion object {
        private const val TAG = "XmppRegistrationChannelImpl"
    }

    /** Held while an engine event sets the state, and while the engine's account is deleted. */
    private val mSdkLock = Any()
    /**
     * Volatile because getData(), engine callbacks and the worker all read it. It is null before
     * Create and after Delete.
     */
    @Volatile
    private var mSdkObjects: XmppAccountSdkObjects? = null

    private val mXmppAccountHandler = object : XmppAccountHandler {
        override fun onConnectionStatusChanged(account: XmppAccount, event: XmppAccount.ConnectionStatusEvent) {
            // Holding mSdkLock means a status event cannot set a state between Deleting and
            // Deleted, and one arriving after Delete fails the identity check below.
            synchronized(mSdkLock) { onStatus(account, event) }
        }

        private fun onStatus(account: XmppAccount, event: XmppAccount.ConnectionStatusEvent) {
            // A deleted account's last event is not this channel's state any more.
            if (account !== mSdkObjects?.xmppAccount) return
            val requestContext = RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback - onConnectionStatusChanged"))
            // Only these three statuses set a state; Registering itself comes from
            // registerAction().
            when (event.status) {
                XmppAccount.EConnectionStatus.Connected -> setState(EXmppRegistrationState.Registered, null, requestContext)
                XmppAccount.EConnectionStatus.Disconnected -> setState(EXmppRegistrationState.Unregistered, null, requestContext)
                XmppAccount.EConnectionStatus.Failed -> setState(EXmppRegistrationState.RegistrationFailed,
                        RegistrationChannelError(ERegistrationChannel.Xmpp, event.errorCode,
                                XmppCommon.getXmppErrorDescription(context, event.errorCode)), requestContext)
            }
        }

        override fun onRosterUpdate(account: XmppAccount, event: XmppAccount.RosterEvent) {
            val accountData = mAccountDataRef.get() ?: return
            // The whole roster is handed over at once, each item becoming a buddy with its vCard
            // phones, collab and url. Nothing happens when the account data is gone.
            BriaGraph.xmppBuddies.onRosterReceived(accountData.id, event.items.map {
                XmppBuddy(it.jid, it.name, accountData.identifier,
                        VCard(phoneList = it.vCard.phones.map { phone -> VCardPhoneNumber(phone) }, collab = it.vCard.collab, url = it.vCard.url),
                        userIsSubscribedToThisBuddy = it.subscribed)
            })
        }

        override fun onRoomListRetrieved(account: XmppAccount, event: XmppAccount.RoomListEvent) {
            val owner = BriaGraph.accounts.getAccount(mAccountDataRef.get()?.identifier) ?: return
            // Each room is added to the account that owns this channel; none are added when that
            // account is not found.
            event.rooms.forEach { BriaGraph.getChatApi().chatRoomApi.addRoom(owner, it.jid, it.name, it.members) }
        }

        override fun onMessage(account: XmppAccount, event: XmppAccount.MessageEvent) {
            // own is user@domain, taken from the engine account's settings.
            val own = "${account.settings.userName}@${account.settings.domain}"
            // Strips the resource, so "bob@host/phone" becomes "bob@host".
            val from = event.from.substringBefore('/')
            // The notification is posted only when addMessage() returns false and the app is not
            // in the foreground.
            if (!BriaGraph.imData.addMessage(own, from, event.body) && !AndroidUtils.isAppOnForeground()) {
                showImFcmNotification(false, context, own, from, from, event.body, System.currentTimeMillis(), false,
                        BriaGraph.imData.getOrCreateConversation(own, from))
            }
        }
    }

    init {
        mState = EXmppRegistrationState.Deleted
    }

    override fun getChannel() = ERegistrationChannel.Xmpp

    /**
     * Both keys are always present. Their values are null before Create and after Delete, which
     * EnumMap allows.
     */
    override fun getData(): MutableMap<ERegistrationChannelData, Any?> {
        val data = super.getData()
        data[ERegistrationChannelData.SdkAccount] = mSdkObjects?.xmppAccount
        data[ERegistrationChannelData.XmppSdkObjects] = mSdkObjects
        return data
    }

    /**
     * A change to any of these three rebuilds the channel; OutProxy is not among them.
     */
    override fun getAccountSettings(): Set<EAccountSetting> =
        EnumSet.of(EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain)

    override fun getGlobalSettings(): Set<ESetting> = EnumSet.noneOf(ESetting::class.java)

    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: ${action.requestContext.origin.name}")
        // A Create while the objects exist is ignored.
        if (mSdkObjects != null) return
        val accountData = mAccountDataRef.get() ?: return
        val account = XmppAccount(mSipPhoneAndroid, XmppAccount.Settings(
                accountData.getStr(EAccountSetting.UserName),
                accountData.getStr(EAccountSetting.Domain),
                accountData.getStr(EAccountSetting.Password)))
        account.addHandler(mXmppAccountHandler)
        // The push service is taken from the same account, so both are published together in one
        // object.
        mSdkObjects = XmppAccountSdkObjects(account, XmppApiPush.get(account).push)
        setState(EXmppRegistrationState.Created, null, action.requestContext)
    }

    override fun registerAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "registerAction - origin: ${action.requestContext.origin.name}")
        val account = mSdkObjects?.xmppAccount
        if (account == null) {
            Log.w(TAG, "registerAction - no XMPP account")
            return
        }
        // With IM presence off, the channel reports Unregistered with code -1 and a user message,
        // and enable() is not called.
        if (!mSettings.getBool(ESetting.ImPresence)) {
            setState(EXmppRegistrationState.Unregistered,
                    RegistrationChannelError(ERegistrationChannel.Xmpp, -1, context.getString(R.string.tIMDisabled)),
                    action.requestContext)
            return
        }
        // Registering is set before enable(), so the 30 second timeout is armed before the engine
        // can answer.
        setState(EXmppRegistrationState.Registering, null, action.requestContext)
        account.enable()
    }

    override fun unregisterAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "unregisterAction - origin: ${action.requestContext.origin.name}")
        val account = mSdkObjects?.xmppAccount ?: return
        // Skips logout when the state already means Unregistered: Created, Unregistering or
        // Unregistered.
        if (state.state == ERegistrationState.Unregistered) return
        setState(EXmppRegistrationState.Unregistering, null, action.requestContext)
        account.disable()
    }

    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: ${action.requestContext.origin.name}")
        // Same lock as the status callback, so no event sets a state between Deleting and Deleted.
        synchronized(mSdkLock) {
            // With no engine account, the return also releases the lock, and no state is set.
            val account = mSdkObjects?.xmppAccount ?: return
            // The observer hears Deleting while getData() still returns the objects, then Deleted
            // once they are cleared.
            setState(EXmppRegistrationState.Deleting, null, action.requestContext)
            account.removeHandler(mXmppAccountHandler)
            mSdkObjects = null
            setState(EXmppRegistrationState.Deleted, null, action.requestContext)
        }
    }

    override fun stateChangeAction(action: RegistrationAction) {}

    override fun stateChangeTimeout() {
        if (state === EXmppRegistrationState.Registering) {
            // Runs on the timer thread and checks the state again, as it may have changed just as
            // the timer fired. Code 1 marks the timeout here.
            setState(EXmppRegistrationState.RegistrationFailed,
                    RegistrationChannelError(ERegistrationChannel.Xmpp, 1, "Internal timeout, register is taking too long."),
                    RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
        }
    }
}
