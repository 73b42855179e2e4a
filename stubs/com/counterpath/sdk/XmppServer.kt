package com.counterpath.sdk

import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the XMPP servers behind the vendor engine's XMPP accounts (not served here): one in
 * memory per [SipPhone] and domain. A test plays the other side: each user's roster ([setRoster]),
 * the rooms the server offers ([setRooms]) and other users' messages ([deliver]). The server hands
 * them to the user's connected accounts on the engine's thread, and keeps what the phone sends:
 * [sent] messages, [subscriptionRequests], [readMarkers] and room joins (the rooms' members). A
 * message to a user with no connected account is kept until the user connects, as offline storage
 * does; with a registered push token it also becomes a push, kept in [pushes] with the fields the
 * push service sends.
 */
class XmppServer private constructor() {

    class VCard(val phones: List<String> = emptyList(), val url: String = "", val collab: String = "")
    class RosterItem(val jid: String, val name: String = "", val subscribed: Boolean = true, val vCard: VCard = VCard())
    class Room(val jid: String, val name: String, val members: List<String>)
    class Message(val from: String, val to: String, val body: String)

    private val mRosters = HashMap<String, List<RosterItem>>()
    private val mRooms = ArrayList<Room>()
    private val mAccounts = ArrayList<XmppAccount>()
    private val mOffline = ArrayList<Message>()
    val sent = CopyOnWriteArrayList<Message>()
    /** "from to": who asked whom to share presence; likewise "reader sender" for [readMarkers]. */
    val subscriptionRequests = CopyOnWriteArrayList<String>()
    val readMarkers = CopyOnWriteArrayList<String>()
    val pushes = CopyOnWriteArrayList<Map<String, String>>()
    /** Whether the server runs a push component; without one an account's push configuration fails. */
    @Volatile
    var hasPushComponent = true

    val rooms: List<Room> get() = synchronized(this) { ArrayList(mRooms) }

    /** The roster of [user] (user@domain); its connected accounts get it. */
    fun setRoster(user: String, items: List<RosterItem>) {
        synchronized(this) { mRosters[user] = items }
        connected(user).forEach { sendRoster(it) }
    }

    fun setRooms(rooms: List<Room>) {
        synchronized(this) { mRooms.clear(); mRooms.addAll(rooms) }
        connected(null).forEach { sendRooms(it) }
    }

    /** A message from [from] (with its resource) to [to]: to its connected accounts, else kept and pushed. */
    fun deliver(from: String, to: String, body: String) {
        val accounts = synchronized(this) { connected(to).also { if (it.isEmpty()) mOffline.add(Message(from, to, body)) } }
        accounts.forEach { account -> account.fire { it.onMessage(account, XmppAccount.MessageEvent(from, body)) } }
        if (accounts.isNotEmpty()) return
        val pushed = synchronized(this) { mAccounts.any { it.user == to && XmppApiPush.get(it).push.let { p -> p.notificationsEnabled && p.registeredTokens.isNotEmpty() } } }
        val unread = pushes.count { it["account"] == to } + 1
        if (pushed) pushes.add(mapOf("account" to to, "sender" to from, "unread-messages" to "$unread", "body" to body))
    }

    internal fun connect(account: XmppAccount) {
        synchronized(this) { if (account !in mAccounts) mAccounts.add(account) }
        sendRoster(account)
        sendRooms(account)
        val held = synchronized(this) { mOffline.filter { it.to == account.user }.also { mOffline.removeAll(it) } }
        held.forEach { m -> account.fire { it.onMessage(account, XmppAccount.MessageEvent(m.from, m.body)) } }
    }

    internal fun send(message: Message) {
        sent.add(message)
        deliver(message.from, message.to.substringBefore('/'), message.body)
    }

    internal fun join(user: String, roomJid: String) = synchronized(this) {
        val i = mRooms.indexOfFirst { it.jid == roomJid }
        if (i >= 0 && user !in mRooms[i].members) mRooms[i] = Room(roomJid, mRooms[i].name, mRooms[i].members + user)
    }

    private fun connected(user: String?) = synchronized(this) { mAccounts.filter { it.connected && (user == null || it.user == user) } }

    private fun sendRoster(account: XmppAccount) {
        val items = synchronized(this) { mRosters[account.user].orEmpty() }
        account.fire { it.onRosterUpdate(account, XmppAccount.RosterEvent(items)) }
    }

    private fun sendRooms(account: XmppAccount) {
        val rooms = rooms
        account.fire { it.onRoomListRetrieved(account, XmppAccount.RoomListEvent(rooms)) }
    }

    companion object {
        private val sServers = WeakHashMap<SipPhone, HashMap<String, XmppServer>>()

        @JvmStatic
        fun get(phone: SipPhone, domain: String): XmppServer =
            synchronized(sServers) { sServers.getOrPut(phone) { HashMap() }.getOrPut(domain) { XmppServer() } }
    }
}
