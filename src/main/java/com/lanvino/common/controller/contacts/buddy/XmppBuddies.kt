package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** The rosters of the XMPP accounts, by account. */
class XmppBuddies {
    private val TAG = "XmppBuddies"
    private val mRosters = HashMap<Int, List<XmppBuddy>>()
    private val mBuddies = BehaviorProcessor.createDefault<Collection<XmppBuddy>>(emptyList())

    /** All buddies now and after each change. */
    val buddiesFlowable: Flowable<Collection<XmppBuddy>>
        get() = mBuddies.onBackpressureLatest()

    @Synchronized
    fun getAllBuddies(): List<XmppBuddy> = mRosters.values.flatten()

    /** The roster of [accountId] as the server sent it last. */
    @Synchronized
    fun onRosterReceived(accountId: Int, buddies: List<XmppBuddy>) {
        mRosters[accountId] = buddies
        mBuddies.onNext(getAllBuddies())
    }

    /** Hands the buddy [key] on again with the vCard the roster holds for it. */
    fun fetchVCard(key: XmppBuddy.Key) {
        Log.d(TAG, "fetchVCard ${key.jid}")
        mBuddies.onNext(getAllBuddies())
    }

    /** Asks [buddy] again to share its presence; false when its account is not registered. */
    fun requestPresenceAuthorization(buddy: XmppBuddy): Boolean {
        val account = BriaGraph.accounts.getAccount(buddy.key.getAccountIdentifier())
        val xmppAccount = account?.xmppAccount
        if (account?.state != ERegistrationState.Registered || xmppAccount == null) {
            Log.w(TAG, "requestPresenceAuthorization: no registered account for ${buddy.jid}")
            return false
        }
        xmppAccount.requestSubscription(buddy.jid)
        Log.i(TAG, "requestPresenceAuthorization: asked ${buddy.jid}")
        return true
    }
}
