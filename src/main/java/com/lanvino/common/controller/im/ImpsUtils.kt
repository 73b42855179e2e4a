package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Validator

object ImpsUtils {
    /**
     * The address an SMS to [phoneNumber] goes to from [account]: the number without its
     * formatting, at the account's domain for a SIP account.
     */
    fun getSanitizedSMSNumber(phoneNumber: PhoneNumber, account: Account): String {
        val number = Validator.getSanitizedPhoneNumber(phoneNumber.number).ifEmpty { phoneNumber.number }
        return if (account.type == EAccountType.Sip && '@' !in number) {
            "$number@${account.getStr(EAccountSetting.Domain).orEmpty()}"
        } else {
            number
        }
    }
}
