/*
 * Derives voicemail-waiting status for SIP accounts from their settings, per account and summed
 * across all enabled SIP accounts. The companion reads one account's settings, the instance method
 * combines every account's result, and the observable recomputes the total on each accounts
 * emission.
 */
package com.lanvino.common.controller.accounts.core.mwi

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.Log
import io.reactivex.Observable
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.asObservable

class Mwi(private val accounts: IAccounts, private val accountsFlowable: AccountsFlowable) {

    /**
     * None means nothing is waiting, Some means a waiting flag without a count, and Exactly
     * carries a known count.
     */
    sealed class MessageCount {
        object None : MessageCount()
        object Some : MessageCount()
        data class Exactly(val value: Int) : MessageCount()
    }

    companion object {
        /**
         * Callers must pass an enabled SIP account; anything else is logged as a bug and yields
         * None, as does an empty voicemail number.
         */
        fun getCountOfNewMessagesFor(account: Account): MessageCount {
            if (account.type != EAccountType.Sip) {
                Log.bug("Mwi", "Unexpected type:${account.identifier}")
                return MessageCount.None
            }
            if (!account.isEnabled) {
                Log.bug("Mwi", "Unexpected disabled account: ${account.identifier}")
                return MessageCount.None
            }

            val vmNumber = account.getStr(EAccountSetting.VMNumber)

            if (TextUtils.isEmpty(vmNumber)) {
                return MessageCount.None
            }

            val newVMCount = account.getInt(EAccountSetting.NewVMCount)

            // A positive count wins over the flag, so count 0 with MwiWaitingMsg "YES" gives Some.
            return when {
                newVMCount > 0 -> MessageCount.Exactly(newVMCount)
                account.getStr(EAccountSetting.MwiWaitingMsg).equals("yes", ignoreCase = true) -> MessageCount.Some
                else -> MessageCount.None
            }
        }
    }

    internal fun getTotalCountOfNewMessages(): MessageCount {
        val values = accounts.accounts
            .asSequence()
            .filter { it.isEnabled }
            .filter { it.type == EAccountType.Sip }
            .map { getCountOfNewMessagesFor(it) }
            .toList()

        // Known counts outrank bare flags: Exactly(2), Some, Exactly(3) gives Exactly(5), and the
        // Some is dropped.
        return when {
            values.any { it is MessageCount.Exactly } -> MessageCount.Exactly(
                values.filterIsInstance<MessageCount.Exactly>().sumOf { it.value }
            )
            values.any { it is MessageCount.Some } -> MessageCount.Some
            else -> MessageCount.None
        }
    }

    /**
     * The emitted state is ignored and accounts are re-read; distinctUntilChanged suppresses
     * repeats because the subclasses compare by value.
     */
    fun getTotalCountOfNewMessagesObservableWithInitialValue(): Observable<MessageCount> = accountsFlowable
        .stateFlow
        .map { getTotalCountOfNewMessages() }
        .distinctUntilChanged()
        .asObservable()
}
