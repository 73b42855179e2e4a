package com.counterpath.sdk

import java.util.WeakHashMap

/** Stand-in for the vendor engine's SIP account API (not served here): the phone's SIP accounts' entry point. */
class SipAccountApi private constructor(val phone: SipPhone) {
    companion object {
        private val sApis = WeakHashMap<SipPhone, SipAccountApi>()

        @JvmStatic
        fun get(phone: SipPhone): SipAccountApi = synchronized(sApis) { sApis.getOrPut(phone) { SipAccountApi(phone) } }
    }
}
