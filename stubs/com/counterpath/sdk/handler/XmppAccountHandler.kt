package com.counterpath.sdk.handler

import com.counterpath.sdk.XmppAccount

/** Stand-in for the vendor engine's XMPP account callbacks (not served here); they come on the engine's thread. */
interface XmppAccountHandler {
    fun onConnectionStatusChanged(account: XmppAccount, event: XmppAccount.ConnectionStatusEvent)
    fun onRosterUpdate(account: XmppAccount, event: XmppAccount.RosterEvent)
    fun onRoomListRetrieved(account: XmppAccount, event: XmppAccount.RoomListEvent)
    fun onMessage(account: XmppAccount, event: XmppAccount.MessageEvent)
}
