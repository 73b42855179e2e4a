/*
 * Runs an account's remote-sync connection as a registration channel by turning register,
 * unregister, delete, timeout and destroy actions into SMS sync module calls and channel states.
 * Registering checks the feature flag and the Wi-Fi-only rule, moves to Connecting, starts the
 * module and subscribes to its state stream. Each module update comes back as a ConnectionStatus
 * action, which stateChangeAction handles. This channel writes every state through setTypedState,
 * so typedState can cast it back to ERemoteSyncRegistrationState.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.remotestorage.smssync.SmsSyncModule
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid

import io.reactivex.disposables.Disposable

import java.util.EnumSet

class RemoteSyncRegistrationChannelImpl(context: Context, sipPhoneAndroid: SipPhoneAndroid, accountData: AccountData, observer: IRegistrationChannelObserver, id: String,
                                        private val settings: ISettingsReader<ESetting>,
                                        private val networkStateReceiver: NetworkStateReceiver,
                                        imData: ImData
                                        ): AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    companion object {
        private const val TAG = "RemoteSyncRegistrationChannelImpl"

        /**
         * getGlobalSettings returns this one shared set, while getAccountSettings builds a new set
         * on every call.
         */
        val GlobalSettings: MutableSet<ESetting> = EnumSet.of(
                ESetting.FeatureRemoteSync,
                ESetting.Allow3gCall,
                ESetting.ImPresence
        )
    }

    override fun getChannel(): ERegistrationChannel {
        return ERegistrationChannel.RemoteSync
    }

    override fun getAccountSettings(): MutableSet<EAccountSetting> {
        return EnumSet.of(
                EAccountSetting.UserName,
                EAccountSetting.RemoteSyncPassword,
                EAccountSetting.RemoteSyncEnabled,
                EAccountSetting.RemoteSyncSupported,
                EAccountSetting.RemoteSyncServer,
                EAccountSetting.Disable3gCallAcc
        )
    }

    override fun getGlobalSettings(): MutableSet<ESetting> {
        return GlobalSettings
    }

    /**
     * registerAction disposes any earlier subscription before it subscribes again, so repeated
     * registrations do not stack listeners.
     */
    private var mRemoteSyncDisposable: Disposable? = null
    private val smsModule = SmsSyncModule(settings, accountData, sipPhoneAndroid, imData, context)

    /**
     * The Context is looked up on each access, and the !! throws if the reference no longer holds
     * one.
     */
    private val context: Context
        get() = mContextRef.get()!!

    init {
        // Sets the channel's starting state to Disconnected before any action runs.
        mState = ERemoteSyncRegistrationState.Disconnected
    }

    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: ${action.requestContext.origin.name}")
    }

    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: ${action.requestContext.origin.name}")
        // Only the channel state changes here, and the sync module is not disconnected.
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null, action.requestContext)
    }

    override fun registerAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "registerAction - origin: ${action.requestContext.origin.name}")

        // With the feature off, registering only logs a bug: the state is left unchanged and the
        // module is never connected.
        if(!settings.getBool(ESetting.FeatureRemoteSync)) {
            Log.bug(TAG, "Feature is turned off.")
            return
        }

        // When Wi-Fi-only registration is on and the active network is any other type,
        // registration fails at once with error code 17 and the not-on-Wi-Fi message, without
        // trying to connect.
        if(settings.getBool(ESetting.FeatureWifiOnlyRegistration)
                && networkStateReceiver.getActiveNetworkEvent().getNetworkType() != NetworkStateReceiver.ENetworkType.WIFI) {
            setTypedState(ERemoteSyncRegistrationState.ConnectionFailed,
                    RegistrationChannelError(ERegistrationChannel.RemoteSync,
                            17,
                            context.getString(R.string.tNotConnectedToWiFi)),
                    action.requestContext)
            return
        }


        // While the channel is in Connecting, stateChangeTimeout turns it into ConnectionFailed.
        setTypedState(ERemoteSyncRegistrationState.Connecting, null, action.requestContext)
        smsModule.connect()

        mRemoteSyncDisposable?.dispose()
        mRemoteSyncDisposable = smsModule.getState()
                .subscribe({
                    Log.d(TAG, "onconnectionstate: $it")
                    putOnThread(StateChange.ConnectionStatus(it,
                            RegistrationRequestContext(
                                    RegistrationRequestContext.Origin("Remote sync observable"))))
                }, { e ->
                    Log.fail(TAG, e)
                })

    }

    override fun unregisterAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "unregisterAction - origin: ${action.requestContext.origin.name}")
        // The state becomes Disconnected even when the feature is off, and only the module
        // disconnect is skipped in that case.
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null, action.requestContext)
        if(!settings.getBool(ESetting.FeatureRemoteSync)) return
        AccountsLog.d(TAG, "Disconnecting.")
        smsModule.disconnect()
    }

    private sealed class StateChange(requestContext: RegistrationRequestContext)
        : RegistrationAction(ERegistrationAction.StateChange, requestContext) {
        class ConnectionStatus(val msg: ERemoteSyncState, requestContext: RegistrationRequestContext)
            : StateChange(requestContext)
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // The cast throws ClassCastException for any state-change action that is not a
        // ConnectionStatus.
        action as StateChange.ConnectionStatus
        AccountsLog.d(TAG, "stateChangeAction - origin: ${action.requestContext.origin.name}")

        val lState = mapSdkConnectionStateToChannelState(action.msg)
        setTypedState(lState, null, action.requestContext)
    }

    override fun stateChangeTimeout() {
        AccountsLog.d(TAG, "stateChangeTimeout")

        @Suppress("UNUSED_VARIABLE")

        val ensure = when(typedState) {
            ERemoteSyncRegistrationState.Connecting -> {
                // Only a channel still in Connecting is failed, with error code 1 and a new
                // StateChangeTimeout origin.
                setTypedState(ERemoteSyncRegistrationState.ConnectionFailed,
                        RegistrationChannelError(
                                channel,
                                1,
                                "Internal timeout, register is taking too long."),
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
                )
            }
            ERemoteSyncRegistrationState.ConnectionFailed,
            ERemoteSyncRegistrationState.Connected,
            ERemoteSyncRegistrationState.Disconnected -> {
                // In the other three states a timeout only logs a bug and leaves the state
                // unchanged.
                Log.bug(TAG, "Unexpected call. State: $typedState")
            }
        }
    }

    /**
     * The cast throws if the base state holds a value of any other type.
     */
    private val typedState: ERemoteSyncRegistrationState
        get() = state as ERemoteSyncRegistrationState

    /**
     * Logs both the old and new state before delegating to setState.
     */
    private fun setTypedState(
            newState: ERemoteSyncRegistrationState,
            error: IRegistrationChannelError?,
            requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "New state: $newState, current state: $state")
        setState(newState, error, requestContext)
    }

    override fun destroy(requestContext: RegistrationRequestContext) {
        // The base channel is torn down first, and the sync module after it.
        super.destroy(requestContext)
        smsModule.destroy()
    }
}
