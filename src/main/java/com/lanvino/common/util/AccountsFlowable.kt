package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.settings.EAccountSetting
import io.reactivex.Flowable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx2.asFlowable

/**
 * A stream that ticks on each change to the accounts: its value is the number of changes seen so
 * far, so a subscriber gets the current value at once and re-reads the accounts on each new one.
 */
class AccountsFlowable(accounts: IAccounts) {

    private val mChanges = MutableStateFlow(0L)

    val stateFlow: StateFlow<Long> = mChanges.asStateFlow()

    val flowable: Flowable<Long> = stateFlow.asFlowable()

    /** Kept in a field: the accounts hold it weakly. */
    private val mAccountsObserver = object : IAccountsStateObserver {
        override fun onAccountAdded(account: Account) = changed()

        override fun onAccountUpdated(account: Account, changedSettings: Set<EAccountSetting>) = changed()

        override fun onAccountRemoved(account: Account) = changed()
    }

    init {
        accounts.attachStateObserver(mAccountsObserver)
    }

    private fun changed() {
        mChanges.update { it + 1 }
    }
}
