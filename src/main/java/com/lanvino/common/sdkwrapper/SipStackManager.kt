package com.lanvino.common.sdkwrapper

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid

/** Owns the SIP stack: the engine's phone and the managers built on it. */
class SipStackManager(context: Context) {
    val sipPhone = SipPhoneAndroid(context)
    val callManager = CallManager(sipPhone)
    val soundManager = SoundManager(context)
}
