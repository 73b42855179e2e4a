package com.lanvino.common.util.phone

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class SingleTouchToCallHelper(private val settings: Settings) {
    /** True when a touch on a number calls it at once from [account] instead of offering the actions. */
    fun shouldCallOnSingleTouch(account: Account): Boolean =
        settings.getBool(ESetting.SingleTouchtoCall) && account.isEnabled
}
