package com.counterpath.sdk

import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.pb.Xmpppush.XmppPushEvents

/**
 * Stand-in for the vendor engine's XMPP account (not served here). enable() logs in as
 * user@domain of its settings on that domain's [XmppServer]: without a domain the host is unknown
 * (code 5), without a user or password the login is refused (code 16). Once connected, the server
 * hands over the user's roster, its rooms and the messages it kept, and the server's push component "push.<domain>" is
 * found (where the server runs one) and told to the account's push API ([XmppApiPush]). Callbacks come on the engine's thread.
 */
class XmppAccount(val phone: SipPhone, val settings: Settings) {

    class Settings(val userName: String?, val domain: String?, val password: String?)

    enum class EConnectionStatus {
        Connected,
        Disconnected,
        Failed,
    }

    class ConnectionStatusEvent(val status: EConnectionStatus, val errorCode: Int)
    class RosterEvent(val items: List<XmppServer.RosterItem>)
    class RoomListEvent(val rooms: List<XmppServer.Room>)
    /** A message from [from], a full JID. */
    class MessageEvent(val from: String, val body: String)

    private val mHandlers = ArrayList<XmppAccountHandler>()
    internal val user = "${settings.userName}@${settings.domain}"
    @Volatile
    internal var connected = false
        private set
    private val server: XmppServer get() = XmppServer.get(phone, settings.domain.orEmpty())

    fun addHandler(handler: XmppAccountHandler) {
        synchronized(mHandlers) { mHandlers.add(handler) }
    }

    fun removeHandler(handler: XmppAccountHandler) {
        synchronized(mHandlers) { mHandlers.remove(handler) }
    }

    fun enable() {
        when {
            settings.domain.isNullOrEmpty() -> fireStatus(EConnectionStatus.Failed, 5)
            settings.userName.isNullOrEmpty() || settings.password.isNullOrEmpty() -> fireStatus(EConnectionStatus.Failed, 16)
            else -> {
                connected = true
                fireStatus(EConnectionStatus.Connected, 0)
                server.connect(this)
                XmppApiPush.get(this).fire { handler, push ->
                    if (server.hasPushComponent) handler.onPushConfigured(push, XmppPushEvents.PushConfiguredEvent("push.${settings.domain}"))
                    else handler.onPushConfigError(push, XmppPushEvents.PushConfigErrorEvent(404, "No push component"))
                }
            }
        }
    }

    fun disable() {
        connected = false
        fireStatus(EConnectionStatus.Disconnected, 0)
    }

    /** Sends [body] to [to]; false when not connected. */
    fun sendMessage(to: String, body: String): Boolean = connected.also { if (it) server.send(XmppServer.Message(user, to, body)) }

    /** Tells [to] that its messages were read. */
    fun sendReadMarker(to: String) {
        if (connected) server.readMarkers.add("$user $to")
    }

    /** Asks [jid] to share its presence. */
    fun requestSubscription(jid: String) {
        if (connected) server.subscriptionRequests.add("$user $jid")
    }

    fun joinRoom(roomJid: String) {
        if (connected) server.join(user, roomJid)
    }

    internal fun fire(event: (XmppAccountHandler) -> Unit) {
        SdkThread.post {
            val handlers = synchronized(mHandlers) { ArrayList(mHandlers) }
            handlers.forEach(event)
        }
    }

    private fun fireStatus(status: EConnectionStatus, errorCode: Int) {
        val event = ConnectionStatusEvent(status, errorCode)
        fire { it.onConnectionStatusChanged(this, event) }
    }
}
