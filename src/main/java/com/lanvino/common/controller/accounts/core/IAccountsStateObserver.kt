package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting

/** Told, on the changing thread, of each change to the accounts an [IAccounts] holds. */
interface IAccountsStateObserver {
    fun onAccountAdded(account: Account) {}

    fun onAccountUpdated(account: Account, changedSettings: Set<EAccountSetting>) {}

    fun onAccountRemoved(account: Account) {}
}
