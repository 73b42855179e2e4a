package com.counterpath.sdk.handler

import com.counterpath.sdk.XmppAccount

/** Stand-in for the vendor engine's XMPP account callbacks (not served here); they come on the engine's thread. */
interface XmppAccountHandler {
    fun onConnectionStatusChanged(account: XmppAccount, event: XmppAccount.ConnectionStatusEvent)
}
