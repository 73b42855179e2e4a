package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** Picks accounts. "Active" means enabled; whether it is registered is not looked at. */
fun interface AccountsFilter {
    fun accept(account: Account): Boolean

    companion object {
        @JvmField
        val ACTIVE_SIP = AccountsFilter { it.isEnabled && it.type == EAccountType.Sip }

        /** Enabled SIP accounts with IM and presence. */
        @JvmField
        val ACTIVE_SIP_IM = AccountsFilter { ACTIVE_SIP.accept(it) && it.getBool(EAccountSetting.IsIMPresence) }

        /** Enabled XMPP accounts, and enabled SIP accounts with IM and presence. */
        @JvmField
        val ACTIVE_IM = AccountsFilter { (it.isEnabled && it.type == EAccountType.Xmpp) || ACTIVE_SIP_IM.accept(it) }

        /** Enabled SIP and SMS-API accounts that send SMS. */
        @JvmField
        val ACTIVE_SMS = AccountsFilter {
            it.isEnabled && (it.type == EAccountType.Sip || it.type == EAccountType.SmsApi) &&
                    it.getBool(EAccountSetting.IsSMS)
        }

        /** Accounts whose Domain is [domain], ignoring case. */
        @JvmStatic
        fun DOMAIN(domain: String): AccountsFilter =
            AccountsFilter { domain.equals(it.getStr(EAccountSetting.Domain), ignoreCase = true) }

        /** Accounts of [type], enabled or not, whose `UserName@Domain` is [userAtDomain], ignoring case. */
        @JvmStatic
        fun ALL_USER_AT_DOMAIN(userAtDomain: String, type: EAccountType): AccountsFilter = AccountsFilter {
            it.type == type && userAtDomain.equals(
                "${it.getStr(EAccountSetting.UserName)}@${it.getStr(EAccountSetting.Domain)}", ignoreCase = true
            )
        }
    }
}
