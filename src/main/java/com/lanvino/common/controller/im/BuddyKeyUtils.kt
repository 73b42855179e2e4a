package com.lanvino.common.controller.im

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.branding.EAccountType

/** Keys of conversation partners: `TYPE|<own user@domain>|<remote address>`. */
object BuddyKeyUtils {
    fun getNewBuddyKey(type: EAccountType, ownUserAtDomain: String, remoteAddress: String): String =
        "${type.name.uppercase()}|$ownUserAtDomain|$remoteAddress"

    /** The key of [buddy]; its account's identifier is `XMPP|user|domain`. */
    fun getNewBuddyKey(buddy: XmppBuddy): String {
        val account = buddy.accountIdentifier.split('|')
        val own = if (account.size == 3) "${account[1]}@${account[2]}" else buddy.accountIdentifier
        return getNewBuddyKey(EAccountType.Xmpp, own, buddy.key.jid.bare)
    }
}
