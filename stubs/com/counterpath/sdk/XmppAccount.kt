package com.counterpath.sdk

import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.pb.Xmpppush.XmppPushEvents

/**
 * Stand-in for the vendor engine's XMPP account (not served here). enable() logs in as
 * user@domain of its settings: without a domain the host is unknown (code 5), without a password
 * the login is refused (code 16). Once connected, the server's push component "push.<domain>" is
 * found and told to the account's push API ([XmppApiPush]). Callbacks come on the engine's thread.
 */
class XmppAccount(val phone: SipPhone, val settings: Settings) {

    class Settings(val userName: String?, val domain: String?, val password: String?)

    enum class EConnectionStatus {
        Connected,
        Disconnected,
        Failed,
    }

    class ConnectionStatusEvent(val status: EConnectionStatus, val errorCode: Int)

    private val mHandlers = ArrayList<XmppAccountHandler>()

    fun addHandler(handler: XmppAccountHandler) {
        synchronized(mHandlers) { mHandlers.add(handler) }
    }

    fun removeHandler(handler: XmppAccountHandler) {
        synchronized(mHandlers) { mHandlers.remove(handler) }
    }

    fun enable() {
        when {
            settings.domain.isNullOrEmpty() -> fire(EConnectionStatus.Failed, 5)
            settings.password.isNullOrEmpty() -> fire(EConnectionStatus.Failed, 16)
            else -> {
                fire(EConnectionStatus.Connected, 0)
                XmppApiPush.get(this).fire { handler, push ->
                    handler.onPushConfigured(push, XmppPushEvents.PushConfiguredEvent("push.${settings.domain}"))
                }
            }
        }
    }

    fun disable() {
        fire(EConnectionStatus.Disconnected, 0)
    }

    private fun fire(status: EConnectionStatus, errorCode: Int) {
        val event = ConnectionStatusEvent(status, errorCode)
        SdkThread.post {
            val handlers = synchronized(mHandlers) { ArrayList(mHandlers) }
            handlers.forEach { it.onConnectionStatusChanged(this, event) }
        }
    }
}
