package com.lanvino.common.controller.im.v2

/** An XMPP address, `local@domain/resource` (local part and resource optional). */
class Jid private constructor(val local: String, val domain: String, val resource: String) {

    /** The address without its resource. */
    val bare: String
        get() = if (local.isEmpty()) domain else "$local@$domain"

    /** The address as written: `local@domain`, with `/resource` when there is one. */
    val rawValue: String
        get() = toString()

    override fun equals(other: Any?): Boolean = other is Jid && other.toString() == toString()

    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String = if (resource.isEmpty()) bare else "$bare/$resource"

    companion object {
        @JvmStatic
        fun fromString(jid: String): Jid {
            val address = jid.substringBefore('/')
            val resource = if ('/' in jid) jid.substringAfter('/') else ""
            val local = if ('@' in address) address.substringBefore('@') else ""
            return Jid(local.lowercase(), address.substringAfter('@').lowercase(), resource)
        }
    }
}
