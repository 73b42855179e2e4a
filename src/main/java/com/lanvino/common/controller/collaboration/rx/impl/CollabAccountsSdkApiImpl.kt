/*
 * Adapts the engine's SipVccsAccountApi to CollabAccountsSdkApi by delegating each call directly.
 * It also turns the engine's handler callbacks into an Rx stream of account state changes.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.handler.SipVccsAccountHandler
import com.counterpath.sdk.pb.VccsAccount
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import io.reactivex.Observable

class CollabAccountsSdkApiImpl(private val mApi: SipVccsAccountApi) : CollabAccountsSdkApi {

    override fun parseUrl(url: String): SipVccsAccountApi.CrackVCCSURLResult? = mApi.crackVCCSURL(url)

    override fun createAccount(): Int = mApi.createAccount()

    override fun updateAccount(accountId: Int, settings: VccsAccount.VccsAccountSettings): Boolean =
        mApi.setAccountSettings(accountId, settings)

    /**
     * With register false no engine call is made, and the account stays as the engine has it.
     */
    override fun enableAccount(accountId: Int, register: Boolean) {
        if (register) mApi.enable(accountId)
    }

    /**
     * With unregister false no engine call is made.
     */
    override fun disableAccount(accountId: Int, unregister: Boolean) {
        if (unregister) mApi.disable(accountId)
    }

    override fun deleteAccount(accountId: Int): Boolean = mApi.destroyAccount(accountId)

    /**
     * The state changes of every account; a failed registration ends the stream with
     * [CollabAccountException]. Each subscription attaches its own handler, so a retry listens again.
     */
    fun observeAccounts(): Observable<VccsAccount.VccsAccountStateChangedEvent> = Observable.create { emitter ->
        val handler = object : SipVccsAccountHandler {
            override fun onAccountStateChanged(api: SipVccsAccountApi, event: VccsAccount.VccsAccountStateChangedEvent): Int {
                // A Failure ends the stream instead of being emitted. tryOnError drops the error
                // if the stream has already ended or been disposed.
                if (event.newState == VccsAccount.VccsAccountState.Failure) {
                    emitter.tryOnError(CollabAccountException(event.vccsAccountHandle))
                } else {
                    // Events of every account reach each subscriber, so callers must filter by
                    // vccsAccountHandle.
                    emitter.onNext(event)
                }
                // 0 is returned to the engine for every event, whatever its state.
                return 0
            }
        }
        mApi.addHandler(handler)
        // Removes the handler on dispose or on error, so a finished subscription leaves no handler
        // attached to the engine.
        emitter.setCancellable { mApi.removeHandler(handler) }
    }
}
