package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.modules.BriaGraph

object PhoneNumberActionsUtils {
    /** The account to call [number] with: an enabled one of the number's domain, else the primary account. */
    fun getBestAccount(number: String): Account? {
        val domain = number.substringAfter('@', "")
        if (domain.isNotEmpty()) {
            BriaGraph.accounts.getAccount { it.isEnabled && AccountsFilter.DOMAIN(domain).accept(it) }?.let { return it }
        }
        return BriaGraph.accounts.primaryAccount
    }
}
