/*
 * Creates a temporary account from the entity manager's host settings, enables it, waits for its
 * Registered event, then queries its conference list and returns the first conference's URL.
 * Whatever the outcome, doFinally disables and deletes the account. mOpenAccounts holds each such
 * account until disconnect removes it, so disconnectAll can tear down accounts whose request is
 * still pending.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.entities.InviteUrl
import com.lanvino.common.rx.SchedulerProvider
import com.lanvino.common.util.Log
import io.reactivex.Single
import java.util.NoSuchElementException

/**
 * Reads the user's own conference with a short-lived login to the user's bridge: register, list
 * the conferences, log out.
 */
class ReactiveCollabApiImpl(
    private val mAccountsApi: CollabAccountsSdkApiImpl,
    private val mConferenceApi: SipVccsConferenceApiImpl,
    private val mEntityManager: ConferenceEntityManagerImpl,
    private val mSchedulers: SchedulerProvider
) : ReactiveCollabApi {

    /**
     * Handles of accounts made by getInviteUrl and not yet torn down; guarded by its own monitor
     * because getInviteUrl runs on io threads.
     */
    private val mOpenAccounts = HashSet<Int>()

    override fun getInviteUrl(): Single<InviteUrl> = Single.defer {
        val settings = mEntityManager.createHostAccountSettings()
            ?: return@defer Single.error<InviteUrl>(NoSuchElementException("No collaboration login"))
        val accountId = mAccountsApi.createAccount()
        synchronized(mOpenAccounts) { mOpenAccounts.add(accountId) }
        // Listening before the account is enabled, so its registration is not missed.
        val registered = mAccountsApi.observeAccounts()
            .filter { it.vccsAccountHandle == accountId && it.newState == VccsAccount.VccsAccountState.Registered }
            .take(1)
            .replay()
        val listening = registered.connect()
        mAccountsApi.updateAccount(accountId, settings)
        mAccountsApi.enableAccount(accountId, true)
        // An empty conference list makes first() throw NoSuchElementException, which fails the
        // Single; doFinally still tears the account down.
        registered.firstOrError()
            .flatMap { mConferenceApi.getConferenceList(accountId) }
            .map { (_, _, conferences) -> InviteUrl(conferences.first().conferenceUrl) }
            .doFinally {
                listening.dispose()
                disconnect(accountId)
            }
    }.subscribeOn(mSchedulers.io()).observeOn(mSchedulers.mainThread())

    override fun disconnectAll() {
        synchronized(mOpenAccounts) { ArrayList(mOpenAccounts) }.forEach { disconnect(it) }
    }

    private fun disconnect(accountId: Int) {
        // Teardown follows the result of remove, so each account is torn down at most once,
        // whether doFinally or disconnectAll gets there first.
        if (!synchronized(mOpenAccounts) { mOpenAccounts.remove(accountId) }) return
        Log.d(TAG, "disconnect: $accountId")
        mAccountsApi.disableAccount(accountId, true)
        mAccountsApi.deleteAccount(accountId)
    }

    companion object {
        private const val TAG = "ReactiveCollabApiImpl"
    }
}
