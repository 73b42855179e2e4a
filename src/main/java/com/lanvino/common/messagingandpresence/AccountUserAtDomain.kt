package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

/** The account's own address, `user@domain`. */
fun Account.getUserAtDomain(): String =
    "${getStr(EAccountSetting.UserName).orEmpty()}@${getStr(EAccountSetting.Domain).orEmpty()}"
