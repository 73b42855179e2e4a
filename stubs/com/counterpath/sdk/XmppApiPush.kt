package com.counterpath.sdk

import com.counterpath.sdk.handler.XmppPushHandler
import java.util.WeakHashMap

/**
 * Stand-in for the vendor engine's XMPP push API of one XMPP account (not served here): it holds
 * the account's [XmppPush] and tells the handlers of push events on the engine's thread.
 */
class XmppApiPush private constructor(account: XmppAccount) {

    companion object {
        private val sApis = WeakHashMap<XmppAccount, XmppApiPush>()

        @JvmStatic
        fun get(account: XmppAccount): XmppApiPush = synchronized(sApis) { sApis.getOrPut(account) { XmppApiPush(account) } }
    }

    val push = XmppPush(this)
    private val mHandlers = ArrayList<XmppPushHandler>()

    fun addHandler(handler: XmppPushHandler) {
        synchronized(mHandlers) { mHandlers.add(handler) }
    }

    fun removeHandler(handler: XmppPushHandler) {
        synchronized(mHandlers) { mHandlers.remove(handler) }
    }

    internal fun fire(event: (XmppPushHandler, XmppPush) -> Unit) {
        SdkThread.post {
            val handlers = synchronized(mHandlers) { ArrayList(mHandlers) }
            handlers.forEach { event(it, push) }
        }
    }
}
