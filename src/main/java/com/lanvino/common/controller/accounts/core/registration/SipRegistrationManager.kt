/*
 * Turns the manager's lifecycle calls into queued actions on the account's channels: Sip always,
 * plus RemoteSync while the RemoteSyncEnabled setting is true. Each entry point takes its request
 * context from the base class, queues actions on each channel and returns the context at once. The
 * actions run later, in order, on each channel's own thread. Create is queued before Register, and
 * Unregister, Delete and Destroy go in that order, so each channel sees them in that sequence.
 */
package com.lanvino.common.controller.accounts.core.registration

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.settings.EAccountSetting

/** Drives the Sip channel of one SIP account, and its RemoteSync channel when the account enables remote message sync. */
class SipRegistrationManager(
    context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    observer: IRegistrationManagerObserver,
    accountData: AccountData,
    isAppInBackground: Boolean
) : AbstractRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground) {

    /**
     * False when the account data has been released, or when Enabled is false or unset.
     */
    private val isEnabled: Boolean
        get() = mAccountDataRef.get()?.getBool(EAccountSetting.Enabled) == true

    override fun onCreate(): RegistrationRequestContext {
        val requestContext = super.onCreate()
        // Create is queued ahead of Register on each channel, so the channel has its engine
        // account by the time Register runs.
        for (channel in channels) {
            getChannel(channel).create(requestContext)
        }
        return register(requestContext)
    }

    override fun onEnable(): RegistrationRequestContext = register(super.onEnable())

    /**
     * Read afresh from the settings on each use, so it can differ from the channels the base class
     * holds in mChannels.
     */
    private val channels: List<ERegistrationChannel>
        get() = if (mAccountDataRef.get()?.getBool(EAccountSetting.RemoteSyncEnabled) == true) {
            listOf(ERegistrationChannel.Sip, ERegistrationChannel.RemoteSync)
        } else {
            listOf(ERegistrationChannel.Sip)
        }

    private fun register(requestContext: RegistrationRequestContext): RegistrationRequestContext {
        // A disabled account queues nothing, but the context is still returned.
        if (isEnabled) {
            for (channel in channels) {
                getChannel(channel).register(requestContext)
            }
        }
        return requestContext
    }

    override fun onDisable(): RegistrationRequestContext {
        val requestContext = super.onDisable()
        for (channel in mChannels.values) {
            channel.unregister(requestContext)
        }
        return requestContext
    }

    override fun onDelete(): RegistrationRequestContext = removeChannels(super.onDelete())

    override fun onShutdown(): RegistrationRequestContext = removeChannels(super.onShutdown())

    private fun removeChannels(requestContext: RegistrationRequestContext): RegistrationRequestContext {
        // Destroy goes last because once it runs, the channel drops anything queued after it.
        for (channel in mChannels.values) {
            channel.unregister(requestContext)
            channel.delete(requestContext)
            channel.destroy(requestContext)
        }
        return requestContext
    }

    override fun isReadyToShutdown(): Boolean = mChannels.isEmpty()

    override fun onUpdate(changedSettings: Set<EAccountSetting>): RegistrationRequestContext {
        val requestContext = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnUpdate)
        // Rebuilds only the channels whose own account settings overlap the changed ones. A
        // Password change matches Sip's set, and an empty set matches none.
        rebuildChannels(requestContext) { it.accountSettings.any { setting -> setting in changedSettings } }
        return requestContext
    }

    override fun haveCall(): Boolean = false
}
