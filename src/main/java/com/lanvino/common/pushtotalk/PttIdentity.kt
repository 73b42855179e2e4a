package com.lanvino.common.pushtotalk

/** Whom a push-to-talk conversation is with: [id] is the address, of [type]; [name] is shown. */
data class PttIdentity(val type: Type, val id: String, val name: String) {
    enum class Type {
        Xmpp
    }
}
