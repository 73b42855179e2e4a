package com.lanvino.common.util

/** Forms of a SIP address (`sip:user@domain`) as the screens and notifications show it. */
object SipAddressUtils {
    private val SCHEME = Regex("^sips?:", RegexOption.IGNORE_CASE)

    /** The address without its `sip:` or `sips:` scheme: `user@domain`. */
    @JvmStatic
    fun unSipify(address: String): String = address.trim().replace(SCHEME, "")

    /** The user part of a SIP address: `sip:user@domain` gives `user`; null for none. */
    @JvmStatic
    fun getUser(address: String?): String? = address?.let { removeDomain(unSipify(it)) }?.ifEmpty { null }

    /** The address without its `@domain` part: `user`. */
    @JvmStatic
    fun removeDomain(address: String): String = address.substringBefore('@')

    /** The domain of the address, the part after `@`; "" when it has none. */
    @JvmStatic
    fun getDomain(address: String): String = unSipify(address).substringAfter('@', "")
}
