/*
 * Checks phone-number sanitizing, which strips formatting but gives an empty string once letters
 * make the number undialable, and the phone-number and user-name checks on empty and
 * domain-qualified input.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidatorTest {
    @Test
    fun sanitizingDropsFormatting() {
        assertEquals("+16045551234", Validator.getSanitizedPhoneNumber("+1 (604) 555-1234"))
    }

    @Test
    fun sanitizingAnUndialableNumberGivesEmpty() {
        assertEquals("", Validator.getSanitizedPhoneNumber("1-800-FLOWERS"))
    }

    @Test
    fun emptyIsNeitherPhoneNumberNorUserName() {
        assertFalse(Validator.isValidPhoneNumber(""))
        assertFalse(Validator.isValidUserName(""))
    }

    @Test
    fun userNameMayCarryADomain() {
        assertTrue(Validator.isValidUserName("conf.123@sip.example.com"))
        // A space makes a user name invalid.
        assertFalse(Validator.isValidUserName("two words"))
    }
}
