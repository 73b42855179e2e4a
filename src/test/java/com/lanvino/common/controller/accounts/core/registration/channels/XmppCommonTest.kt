/*
 * Checks that getXmppErrorDescription maps code 2 to its string resource, gives null for code 1,
 * and falls back to "Login error" plus the code for an unknown code such as 42.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

import org.robolectric.RuntimeEnvironment
import com.lanvino.common.R
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmppCommonTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun errorCodesMapToTheirTexts() {
        assertEquals(context.getString(R.string.msgNoHandlerSet), XmppCommon.getXmppErrorDescription(context, 2))
        // Pins the resource's English text as well as the lookup.
        assertEquals("No handler is set for the XMPP connection.", XmppCommon.getXmppErrorDescription(context, 2))
        // Code 1 has no text at all, not even the fallback.
        assertNull(XmppCommon.getXmppErrorDescription(context, 1))
        assertEquals("Login error 42", XmppCommon.getXmppErrorDescription(context, 42))
    }
}
