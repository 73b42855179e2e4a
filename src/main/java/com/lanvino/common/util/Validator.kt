package com.lanvino.common.util

/**
 * Checks and cleans up what the user dials: phone numbers and SIP user names.
 */
object Validator {
    /** Formatting people type or paste into numbers: spaces, dashes, brackets, dots and slashes. */
    private val PHONE_SEPARATORS = Regex("[\\s\\u00A0\\-().\\/]")

    /** A dialable number: digits with the keypad's * and #, and an optional leading +. */
    private val PHONE_NUMBER = Regex("\\+?[0-9*#]+")

    /**
     * A SIP user (RFC 3261 user part: unreserved and user-unreserved characters, or %-escapes),
     * optionally followed by @host and :port.
     */
    private val USER_NAME = Regex(
        "(?:[A-Za-z0-9\\-_.!~*'()&=+$,;?/]|%[0-9A-Fa-f]{2})+(?:@[A-Za-z0-9.\\-]+(?::[0-9]+)?)?"
    )

    /**
     * Returns [number] without its formatting ("+1 (604) 555-1234" gives "+16045551234"), a
     * softphone address (user@host) as it is, or "" when what remains is not a dialable number.
     */
    fun getSanitizedPhoneNumber(number: String): String {
        val stripped = number.replace(PHONE_SEPARATORS, "")
        return if (PHONE_NUMBER.matches(stripped)) stripped else if ('@' in number && isValidUserName(number)) number else ""
    }

    /** True when [number] is a dialable phone number once its formatting is removed. */
    fun isValidPhoneNumber(number: String): Boolean {
        return getSanitizedPhoneNumber(number).isNotEmpty()
    }

    /** True when [userName] is a SIP user name, e.g. "bridge" or "conf.123@sip.example.com". */
    fun isValidUserName(userName: String): Boolean {
        return USER_NAME.matches(userName)
    }
}
