package com.lanvino.common.controller.contacts.buddy

/** A contact on an XMPP account's roster. */
data class XmppBuddy(val jid: String, val nickname: String = "")
