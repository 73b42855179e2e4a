package com.counterpath.sdk

import com.counterpath.sdk.handler.SipVccsAccountHandler
import com.counterpath.sdk.pb.VccsAccount
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the vendor engine's conference-bridge account API (not served here): websocket
 * accounts of the phone's [VccsBridge], by Int handle. State changes reach the handlers on the
 * bridge's thread.
 */
class SipVccsAccountApi internal constructor(private val mBridge: VccsBridge) {

    /** A join link's parts: the conference's access code and the bridge's websocket. */
    class CrackVCCSURLResult(val outSubscriptionCode: String, val outWebSocketUrl: String)

    private val mHandlers = CopyOnWriteArrayList<SipVccsAccountHandler>()

    fun addHandler(handler: SipVccsAccountHandler) {
        mHandlers.addIfAbsent(handler)
    }

    fun removeHandler(handler: SipVccsAccountHandler) {
        mHandlers.remove(handler)
    }

    /** The parts of [url], or null when it is no join link. */
    fun crackVCCSURL(url: String): CrackVCCSURLResult? = mBridge.crack(url)

    fun createAccount(): Int = mBridge.createSession()

    /** False for an unknown account or settings without a websocket URL, or without user unless guest. */
    fun setAccountSettings(handle: Int, settings: VccsAccount.VccsAccountSettings): Boolean = mBridge.configure(handle, settings)

    fun enable(handle: Int) = mBridge.enable(handle)

    fun disable(handle: Int) = mBridge.disable(handle)

    fun destroyAccount(handle: Int): Boolean = mBridge.destroy(handle)

    internal fun notifyHandlers(event: VccsAccount.VccsAccountStateChangedEvent) {
        mHandlers.forEach { it.onAccountStateChanged(this, event) }
    }

    companion object {
        @JvmStatic
        fun get(phone: SipPhone): SipVccsAccountApi = VccsBridge.get(phone).accountApi
    }
}
