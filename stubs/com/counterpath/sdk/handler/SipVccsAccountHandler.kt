package com.counterpath.sdk.handler

import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.pb.VccsAccount

/** Stand-in for the vendor engine's conference-bridge account handler (not served here). */
interface SipVccsAccountHandler {
    fun onAccountStateChanged(api: SipVccsAccountApi, event: VccsAccount.VccsAccountStateChangedEvent): Int
}
