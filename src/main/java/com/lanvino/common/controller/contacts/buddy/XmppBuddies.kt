package com.lanvino.common.controller.contacts.buddy

/** The rosters of the XMPP accounts, by account. */
class XmppBuddies {
    private val mRosters = HashMap<Int, List<XmppBuddy>>()

    @Synchronized
    fun getAllBuddies(): List<XmppBuddy> = mRosters.values.flatten()

    /** The roster of [accountId] as the server sent it last. */
    @Synchronized
    fun onRosterReceived(accountId: Int, buddies: List<XmppBuddy>) {
        mRosters[accountId] = buddies
    }
}
