/*
 * Wraps one engine SIP account. Create builds it from the account's settings and adds the handler,
 * Register enables it, Unregister disables it and Delete drops it. Apart from Created,
 * Unregistering and Deleted, which the actions set, states come from the engine's registration
 * callbacks. The timer turns a Registering that lasts 30 seconds into a failure with code 408. The
 * handler also copies waiting-voicemail counts into the account's settings.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import android.content.Context
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipAccountHandler
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import java.util.EnumSet

/** Registers the account with its SIP server through the engine's SIP account. */
class SipRegistrationChannelImpl(
    context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    accountData: AccountData,
    observer: IRegistrationChannelObserver,
    id: String
) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    companion object {
        private const val TAG = "SipRegistrationChannelImpl"
    }

    /**
     * Volatile because the worker sets it while engine callbacks read it for their identity check.
     */
    @Volatile
    private var mSipAccount: SipAccount? = null

    private val mSipAccountHandler = object : SipAccountHandler {
        // Runs on whatever thread the engine calls it on, so state changes from it do not go
        // through the action queue.
        override fun onRegistrationStatusChanged(account: SipAccount, event: SipAccount.RegistrationStatusEvent) {
            // A deleted account's last event is not this channel's state any more.
            if (account !== mSipAccount) return
            val requestContext = RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback - onRegistrationStatusChanged"))
            when (event.status) {
                SipAccount.ERegistrationStatus.Registering -> setState(ESipRegistrationState.Registering, null, requestContext)
                SipAccount.ERegistrationStatus.Registered -> setState(ESipRegistrationState.Registered, null, requestContext)
                SipAccount.ERegistrationStatus.Unregistering -> setState(ESipRegistrationState.Unregistering, null, requestContext)
                SipAccount.ERegistrationStatus.Unregistered -> setState(ESipRegistrationState.Unregistered, null, requestContext)
                // The engine's code and reason become the error, readable through getError().
                SipAccount.ERegistrationStatus.Failed -> setState(ESipRegistrationState.RegistrationFailed,
                        RegistrationChannelError(ERegistrationChannel.Sip, event.code, event.reason), requestContext)
            }
        }

        /** The voicemail count the server notifies is kept on the account, where Mwi reads it. */
        override fun onMessageWaiting(account: SipAccount, event: SipAccount.MessageWaitingEvent) {
            // Nothing is stored when the account data is gone or no account matches its
            // identifier.
            val owner = BriaGraph.accounts.getAccount(mAccountDataRef.get()?.identifier) ?: return
            // For example, 3 new messages with hasMessages true store "3" and "yes".
            BriaGraph.accounts.updateAccount(owner, owner.data.getTransaction()
                    .set(EAccountSetting.NewVMCount, event.newMessages.toString())
                    .set(EAccountSetting.MwiWaitingMsg, if (event.hasMessages) "yes" else "no"))
        }
    }

    init {
        // Deleted until a Create action builds the engine account.
        mState = ESipRegistrationState.Deleted
    }

    override fun getChannel() = ERegistrationChannel.Sip

    /**
     * A change to any of these four rebuilds the channel; other account settings leave it alone.
     */
    override fun getAccountSettings(): Set<EAccountSetting> =
        EnumSet.of(EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain, EAccountSetting.OutProxy)

    override fun getGlobalSettings(): Set<ESetting> = EnumSet.noneOf(ESetting::class.java)

    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: ${action.requestContext.origin.name}")
        // A Create while an engine account exists is ignored.
        if (mSipAccount != null) return
        val accountData = mAccountDataRef.get() ?: return
        mSipAccount = SipAccount(mSipPhoneAndroid, SipAccount.Settings(
                accountData.getStr(EAccountSetting.UserName),
                accountData.getStr(EAccountSetting.Domain),
                accountData.getStr(EAccountSetting.Password),
                accountData.getStr(EAccountSetting.OutProxy)
        )).also { it.addHandler(mSipAccountHandler) }
        // Created means Unregistered, so no timeout is armed yet.
        setState(ESipRegistrationState.Created, null, action.requestContext)
    }

    override fun registerAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "registerAction - origin: ${action.requestContext.origin.name}")
        val sipAccount = mSipAccount
        if (sipAccount == null) {
            Log.w(TAG, "registerAction - no SIP account")
            return
        }
        // The state is not set here; the engine's Registering callback sets it and arms the
        // timeout.
        sipAccount.enable()
    }

    override fun unregisterAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "unregisterAction - origin: ${action.requestContext.origin.name}")
        val sipAccount = mSipAccount ?: return
        // Unregistering is set before disable(), so the engine's Unregistered event lands after
        // it.
        setState(ESipRegistrationState.Unregistering, null, action.requestContext)
        sipAccount.disable()
    }

    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: ${action.requestContext.origin.name}")
        // The handler is removed and the field cleared before Deleted is set, so a late event for
        // the old account fails the identity check and is ignored.
        mSipAccount?.removeHandler(mSipAccountHandler)
        mSipAccount = null
        // Deleted is set even when no engine account existed.
        setState(ESipRegistrationState.Deleted, null, action.requestContext)
    }

    /**
     * Empty: the SIP channel gets its states from engine callbacks only.
     */
    override fun stateChangeAction(action: RegistrationAction) {}

    override fun stateChangeTimeout() {
        // Runs on the timer thread. The state is checked again because it may have changed just as
        // the timer fired.
        if (state === ESipRegistrationState.Registering) {
            setState(ESipRegistrationState.RegistrationFailed,
                    RegistrationChannelError(ERegistrationChannel.Sip, 408, "Internal timeout, register is taking too long."),
                    RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
        }
    }
}
