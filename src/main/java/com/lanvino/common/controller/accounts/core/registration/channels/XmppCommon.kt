/*
 * Turns an integer XMPP error code into a localized message, reading strings from the given
 * Context and logging any code it does not recognize.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.util.Log

object XmppCommon {
        private const val TAG = "XmppCommon"

        /**
         * Codes 2 through 16 each map to one string resource, and code 1 yields null, so a null
         * result means there is no message to show.
         */
        fun getXmppErrorDescription(context: Context, errorCode: Int): String? {
            when (errorCode) {
                1 -> return null
                2 -> return context.getString(R.string.msgNoHandlerSet)
                3 -> return context.getString(R.string.msgIOError)
                4 -> return context.getString(R.string.msgDNSError)
                5 -> return context.getString(R.string.tUnknownHost)
                6 -> return context.getString(R.string.msgConnectionRefused)
                7 -> return context.getString(R.string.msgAlreadyEnabled)
                8 -> return context.getString(R.string.msgNotEnabled)
                9 -> return context.getString(R.string.msgAlreadyConnected)
                10 -> return context.getString(R.string.msgNotConnected)
                11 -> return context.getString(R.string.msgParseError)
                12 -> return context.getString(R.string.msgStreamError)
                13 -> return context.getString(R.string.msgTLSFailed)
                14 -> return context.getString(R.string.msgCompressionFailed)
                15 -> return context.getString(R.string.msgNoSupportedAuth)
                16 -> return context.getString(R.string.msgFailedToAuthenticate)
                else -> {
                    // Any other code, including zero and negatives, is logged as a bug and shown
                    // as the generic login-error text with the raw number appended directly, so
                    // code 42 gives that text followed by "42".
                    Log.bug(TAG, "Unknown error: $errorCode")
                    return context.getString(R.string.tLoginError) + errorCode
                }
            }
        }
    }
