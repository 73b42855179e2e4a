package com.lanvino.common.controller.contacts.buddy

/** A buddy's name as lists show it: the nickname, else the address. */
class XmppBuddyNameFormatter {
    fun formatNameForDisplay(buddy: XmppBuddy): CharSequence = buddy.nickname.ifEmpty { buddy.jid }
}
