package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.Server

/**
 * An address-book [contact] reachable at the SIP address [key]; [presence] is null until the
 * buddy's presence is known.
 */
class SipBuddy(val contact: Contact, val key: Key, val presence: BuddyPresence? = null) {
    /** A SIP address, `user@domain`; [server] is its domain. */
    class Key(val address: String) {
        val server: Server?
            get() = Server.tryCreateFromString(address.substringAfter('@', ""))
    }

    val buddyKey: String
        get() = key.address
}
