package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting

/** Told, on the changing thread, of each change to the accounts an [IAccounts] holds and to their registration. */
interface IAccountsStateObserver {
    fun onAccountAdded(account: Account) {}

    fun onAccountUpdated(account: Account, changedSettings: Set<EAccountSetting>) {}

    fun onAccountRemoved(account: Account) {}

    /** The account's registration state changed; told on a registration thread. */
    fun onStateChanged(account: Account, state: ERegistrationState) {}

    /** One of the account's registration channels changed state; told on a registration thread. */
    fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
}
