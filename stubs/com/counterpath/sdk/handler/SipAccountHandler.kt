package com.counterpath.sdk.handler

import com.counterpath.sdk.SipAccount

/** Stand-in for the vendor engine's SIP account callbacks (not served here). */
interface SipAccountHandler {
    fun onRegistrationStatusChanged(account: SipAccount, event: SipAccount.RegistrationStatusEvent)
    fun onMessageWaiting(account: SipAccount, event: SipAccount.MessageWaitingEvent)
}
