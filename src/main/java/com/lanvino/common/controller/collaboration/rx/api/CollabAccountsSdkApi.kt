package com.lanvino.common.controller.collaboration.rx.api

import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.pb.VccsAccount

/** The engine's conference-bridge accounts, by Int handle. */
interface CollabAccountsSdkApi {
    /** The parts of a join link, or null when it is none. */
    fun parseUrl(url: String): SipVccsAccountApi.CrackVCCSURLResult?

    fun createAccount(): Int

    fun updateAccount(accountId: Int, settings: VccsAccount.VccsAccountSettings): Boolean

    /** With [register], the account also registers at the bridge now. */
    fun enableAccount(accountId: Int, register: Boolean)

    /** With [unregister], the account also unregisters from the bridge now. */
    fun disableAccount(accountId: Int, unregister: Boolean)

    fun deleteAccount(accountId: Int): Boolean
}
