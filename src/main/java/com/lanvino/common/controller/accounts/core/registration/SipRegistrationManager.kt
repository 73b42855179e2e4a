package com.lanvino.common.controller.accounts.core.registration

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.settings.EAccountSetting

/** Drives the Sip channel of one SIP account. */
class SipRegistrationManager(
    context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    observer: IRegistrationManagerObserver,
    accountData: AccountData,
    isAppInBackground: Boolean
) : AbstractRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground) {

    private val isEnabled: Boolean
        get() = mAccountDataRef.get()?.getBool(EAccountSetting.Enabled) == true

    override fun onCreate(): RegistrationRequestContext {
        val requestContext = super.onCreate()
        getChannel(ERegistrationChannel.Sip).create(requestContext)
        if (isEnabled) {
            getChannel(ERegistrationChannel.Sip).register(requestContext)
        }
        return requestContext
    }

    override fun onEnable(): RegistrationRequestContext {
        val requestContext = super.onEnable()
        if (isEnabled) {
            getChannel(ERegistrationChannel.Sip).register(requestContext)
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
        rebuildChannels(requestContext) { it.accountSettings.any { setting -> setting in changedSettings } }
        return requestContext
    }

    override fun haveCall(): Boolean = false
}
