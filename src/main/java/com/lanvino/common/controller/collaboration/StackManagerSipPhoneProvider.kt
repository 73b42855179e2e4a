package com.lanvino.common.controller.collaboration

import com.counterpath.sdk.SipPhone
import com.lanvino.common.sdkwrapper.SipStackManager

/** Hands out the SIP stack's current phone, read when asked. */
class StackManagerSipPhoneProvider(private val mStackManager: SipStackManager) {
    val sipPhone: SipPhone
        get() = mStackManager.sipPhone
}
