package com.lanvino.common.controller.contacts.buddy

import android.graphics.Bitmap
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.v2.Jid

/** A contact on an XMPP account's roster; [accountIdentifier] names that account. */
data class XmppBuddy(
    val jid: String,
    val nickname: String = "",
    val accountIdentifier: String = "",
    val vCard: VCard = VCard(),
    val presence: BuddyPresence = BuddyPresence(EPresenceStatus.Offline),
    /** False until the buddy lets the user see its presence. */
    val userIsSubscribedToThisBuddy: Boolean = true,
    private val avatar: Bitmap? = null
) {
    /** The buddy's address on the roster of one account. */
    class Key(val jid: Jid, private val accountIdentifier: String) {
        fun getAccountIdentifier(): String? = accountIdentifier
    }

    class FormattedNames(val nameForDisplay: String)

    val key: Key
        get() = Key(Jid.fromString(jid), accountIdentifier)

    /** `XMPP|<own user@domain>|<buddy's address>`, the key of its conversations. */
    val buddyKey: String
        get() = BuddyKeyUtils.getNewBuddyKey(this)

    val formattedNames: FormattedNames
        get() = FormattedNames(XmppBuddyNameFormatter().formatNameForDisplay(this).toString())

    fun getAvatarIcon(): Bitmap? = avatar
}
