package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting

/** Told, on the changing thread, of each change to the accounts an [IAccounts] holds. */
interface IAccountsStateObserver {
    fun onAccountAdded(account: Account) {}

    fun onAccountUpdated(account: Account, changedSettings: Set<EAccountSetting>) {}

    fun onAccountRemoved(account: Account) {}

    // Placeholders until the registration framework lands (i06)
    fun onStateChanged(account: Account, newState: ERegistrationState) {}

    fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
}
