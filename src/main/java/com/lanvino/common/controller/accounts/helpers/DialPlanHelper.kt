package com.lanvino.common.controller.accounts.helpers

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

object DialPlanHelper {
    /**
     * [number] rewritten by the account's dial plan: rules `pattern=replacement` separated by `;`,
     * the first whose regular expression matches the whole number applies.
     */
    fun applyDialPlan(number: String, account: Account): String {
        for (rule in account.getStr(EAccountSetting.DialPlan).orEmpty().split(';')) {
            val pattern = rule.substringBefore('=', "").trim()
            if (pattern.isEmpty()) continue
            val regex = Regex(pattern)
            if (regex.matches(number)) return regex.replace(number, rule.substringAfter('=').trim())
        }
        return number
    }
}
