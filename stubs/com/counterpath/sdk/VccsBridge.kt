/*
 * Keeps one in-memory bridge per phone, built by get(), which wires its account and conference
 * APIs, hooks the phone's call API and, for an Android phone with a context, a connectivity
 * receiver. An account must be created, configured and enabled before its requests succeed:
 * enable() moves it to Registering at once, and on a later engine-thread turn to Registered, or to
 * Failure with reason 401, once the websocket host and password are checked. Most reads and writes
 * of users, conferences and sessions happen under the bridge's lock, while callbacks are posted
 * and run outside it, with conference handlers called on a copy of the session's handler list. A
 * subscription hands out the direct address conf<id>.p<number>: the phone's outgoing call to it
 * adds the participant, and the end of that call removes it. Events for a dropped session are
 * discarded rather than queued.
 */
package com.counterpath.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsAccount
import com.counterpath.sdk.pb.VccsAccount.VccsAccountState
import com.counterpath.sdk.pb.VccsConference
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus
import java.net.URI
import java.util.UUID
import java.util.WeakHashMap

/**
 * Stand-in for the vendor's conference bridge ("VCCS") behind the engine's conference APIs (not
 * served here). One in-memory bridge per [SipPhone]: its users, its conferences (access code, PIN,
 * lock and mixer flags, participants) and the phone's websocket accounts and subscriptions. Every
 * answer is computed from that state and reaches the handlers on the engine's thread.
 *
 * A conference's join link is `https://[HOST]/join/<access code>`. The phone joins as a
 * participant when it calls the direct SIP address its subscription gave it: the bridge answers
 * that call on the engine's call API, and the participant leaves when it ends.
 * Other participants are played by [join], [leave], [setTalking], [shareScreen] and [kick].
 *
 * The phone's engine follows the network: when it goes, the bridge loses the phone's registered
 * websockets ([dropConnection], which a test may also call), whose accounts turn to Registering;
 * when it comes back they register again, and a subscription renewed to the conference it had
 * keeps its participant, whose call went on meanwhile, and gets the participant list, with those
 * who left meanwhile.
 */
class VccsBridge private constructor() {

    class User(val name: String, val password: String, val displayName: String)

    class Conference internal constructor(val id: Long, val owner: String, val accessCode: String, val pin: String) {
        val bridgeNumber: String = "$accessCode@$HOST"
        var locked = false
        var muteOthers = false
        var muteLock = false
        var chime = true
        var videoLayout = 0
        var videoResolution = 0
        var recording = false
        var videoFloor = -1
        var presenter = -1
        var screenShareUrl = ""
        var screenShareActive = false
        internal var nextParticipant = 1
        val participants = LinkedHashMap<Int, Participant>()
        /** The participants who left, with their call status. */
        internal val gone = LinkedHashMap<Int, Participant>()
    }

    class Participant(val number: Int, val userId: String, val displayName: String, val moderator: Boolean) {
        var muted = false
        var recording = false
        var callStatus = ParticipantStatus.CALL_STATUS_CONNECTED
    }

    /** A websocket account of the phone, and its subscription if any. */
    internal class Session(val handle: Int) {
        var settings: VccsAccount.VccsAccountSettings? = null
        var state = VccsAccountState.Unregistered
        var conference: Conference? = null
        var participantNumber = -1
        var dropped = false
        val handlers = ArrayList<SipVccsConferenceHandler>()
        val isGuest: Boolean get() = settings?.guest ?: true
        val userName: String get() = settings?.userName.orEmpty()
    }

    private val mUsers = HashMap<String, User>()
    private val mConferences = ArrayList<Conference>()
    private val mSessions = HashMap<Int, Session>()
    private var mNextSession = 1
    private var mNextConference = 1L
    internal lateinit var accountApi: SipVccsAccountApi
    internal lateinit var conferenceApi: SipVccsConferenceApi

    fun addUser(name: String, password: String, displayName: String) = synchronized(this) {
        mUsers[name] = User(name, password, displayName)
    }

    /** A conference [owner] hosts; an empty [pin] lets anyone in. */
    fun addConference(owner: String, accessCode: String, pin: String = ""): Conference = synchronized(this) {
        Conference(mNextConference++, owner, accessCode, pin).also { mConferences.add(it) }
    }

    fun conference(accessCode: String): Conference? = synchronized(this) { mConferences.firstOrNull { it.accessCode == accessCode } }

    fun joinLink(conference: Conference): String = "https://$HOST/join/${conference.accessCode}"

    // The websocket accounts

    internal fun crack(url: String): SipVccsAccountApi.CrackVCCSURLResult? {
        val uri = try { URI(url) } catch (e: Exception) { return null }
        val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        if (uri.host == null || segments.size != 2 || segments[0] != "join") return null
        return SipVccsAccountApi.CrackVCCSURLResult(segments[1], "wss://${uri.host}/vccs")
    }

    internal fun createSession(): Int = synchronized(this) { Session(mNextSession++).also { mSessions[it.handle] = it }.handle }

    internal fun configure(handle: Int, settings: VccsAccount.VccsAccountSettings): Boolean = synchronized(this) {
        val session = mSessions[handle] ?: return false
        if (settings.webSocketUrl.isEmpty() || (!settings.guest && settings.userName.isEmpty())) return false
        session.settings = settings
        true
    }

    internal fun enable(handle: Int) {
        val session = synchronized(this) { mSessions[handle] } ?: return
        setState(session, VccsAccountState.Registering, 0)
        post {
            val accepted = synchronized(this) {
                val settings = session.settings
                settings != null && URI(settings.webSocketUrl).host == HOST &&
                        (settings.guest || mUsers[settings.userName]?.password == settings.password)
            }
            setState(session, if (accepted) VccsAccountState.Registered else VccsAccountState.Failure, if (accepted) 0 else 401)
        }
    }

    /** The phone's registered websockets are lost, as a network loss does. */
    fun dropConnection() {
        val lost = synchronized(this) { mSessions.values.filter { it.state == VccsAccountState.Registered }.onEach { it.dropped = true } }
        lost.forEach { setState(it, VccsAccountState.Registering, 0) }
    }

    /** The phone reconnects the websockets it lost. */
    private fun reconnect() {
        val back = synchronized(this) { mSessions.values.filter { it.dropped }.onEach { it.dropped = false } }
        back.forEach { setState(it, VccsAccountState.Registered, 0) }
    }

    internal fun disable(handle: Int) {
        val session = synchronized(this) { mSessions[handle] } ?: return
        synchronized(this) { session.conference = null }
        setState(session, VccsAccountState.Unregistering, 0)
        setState(session, VccsAccountState.Unregistered, 0)
    }

    internal fun destroy(handle: Int): Boolean = synchronized(this) { mSessions.remove(handle) != null }

    @Suppress("DEPRECATION")
    private fun followNetwork(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (connectivity?.activeNetworkInfo?.isConnected == true) reconnect() else dropConnection()
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun setState(session: Session, state: VccsAccountState, reason: Int) {
        val old = synchronized(this) { session.state.also { session.state = state } }
        val event = VccsAccount.VccsAccountStateChangedEvent(session.handle, old, state, reason)
        post { accountApi.notifyHandlers(event) }
    }

    // The conferences

    internal fun addHandler(handle: Int, handler: SipVccsConferenceHandler) = synchronized(this) {
        mSessions[handle]?.handlers?.let { if (!it.contains(handler)) it.add(handler) }
    }

    internal fun removeHandler(handle: Int, handler: SipVccsConferenceHandler?) = synchronized(this) {
        mSessions[handle]?.handlers?.let { if (handler == null) it.clear() else it.remove(handler) }
    }

    private fun registered(handle: Int): Session? = synchronized(this) {
        mSessions[handle]?.takeIf { it.state == VccsAccountState.Registered }
    }

    private fun details(conference: Conference, session: Session): VccsConference.ConferenceDetails = synchronized(this) {
        val ownerIn = conference.participants.values.any { it.moderator }
        VccsConference.ConferenceDetails(
            conference.id, conference.bridgeNumber, conference.videoLayout, conference.videoResolution,
            conference.locked, conference.chime, conference.chime, isOwner(session, conference), true, ownerIn,
            conference.recording, conference.participants.isNotEmpty() || session.conference === conference,
            if (session.conference === conference) session.participantNumber else -1,
            joinLink(conference)
        )
    }

    private fun isOwner(session: Session, conference: Conference) = !session.isGuest && session.userName == conference.owner

    internal fun queryConferenceList(handle: Int) {
        val session = registered(handle)
        if (session == null) {
            sendTo(handle) { api, h -> h.onQueryConferenceListFailure(api, VccsConference.OnQueryConferenceListFailure(handle, "ACCOUNT_NOT_REGISTERED")) }
            return
        }
        val owned = synchronized(this) { mConferences.filter { isOwner(session, it) } }
        val changes = owned.map { VccsConference.ConferenceListChange(details(it, session)) }
        sendTo(handle) { api, h ->
            h.onConferenceListUpdated(api, VccsConference.OnConferenceListUpdated(handle, VccsConference.ConferenceListUpdatedEvent(changes)))
        }
    }

    internal fun connectionInfo(handle: Int, accessCode: String) {
        val conference = conference(accessCode)
        if (registered(handle) == null || conference == null) {
            sendTo(handle) { api, h -> h.onConferenceConnectionInfoFailure(api, VccsConference.OnConferenceConnectionInfoFailure(handle, "CONFERENCE_NOT_FOUND")) }
            return
        }
        sendTo(handle) { api, h ->
            h.onConferenceConnectionInfo(api, VccsConference.OnConferenceConnectionInfo(handle, conference.bridgeNumber, conference.pin.isNotEmpty()))
        }
    }

    /**
     * Subscribes the account, and right after the answer sends it the one conference list that
     * carries the conference's details, its participant number among them.
     */
    internal fun subscribe(params: VccsConference.SubscribeParams) {
        val handle = params.vccsAccountHandle
        val session = registered(handle)
        val conference = conference(params.conferenceCode)
            ?: synchronized(this) { mConferences.firstOrNull { it.bridgeNumber == params.bridge } }
        val failure = when {
            session == null -> "ACCOUNT_NOT_REGISTERED"
            conference == null -> "CONFERENCE_NOT_FOUND"
            isOwner(session, conference) -> null
            conference.pin.isNotEmpty() && conference.pin != params.pin -> "PIN_REQUIRED"
            conference.locked -> "CONFERENCE_LOCKED"
            else -> null
        }
        if (failure != null) {
            sendTo(handle) { api, h -> h.onSubscribeFailure(api, VccsConference.OnSubscribeFailure(handle, failure)) }
            return
        }
        var renewed = true
        val event = synchronized(this) {
            // A subscription renewed after a reconnect takes back its participant.
            if (session!!.conference !== conference || session.participantNumber !in conference!!.participants) {
                renewed = false
                session.conference = conference
                session.participantNumber = conference!!.nextParticipant++
            }
            val displayName = session.settings?.displayName.orEmpty()
            VccsConference.OnSubscribe(handle, conference.id.toInt(), "conf${conference.id}.p${session.participantNumber}@$HOST",
                VccsConference.DirectSIPProvisioning("vccs${conference.id}p${session.participantNumber}", UUID.randomUUID().toString(), HOST, displayName))
        }
        val listChange = VccsConference.ConferenceListChange(details(conference!!, session!!))
        val participants = synchronized(this) {
            VccsConference.OnParticipantListUpdated(conference.id, VccsConference.ParticipantListUpdatedEvent(
                (conference.participants.values + conference.gone.values).map { VccsConference.ParticipantListChange(status(conference, it)) }))
        }
        // Both in one go, so the details are there before the direct SIP account can register.
        post {
            deliver(handle) { api, h -> h.onSubscribe(api, event) }
            deliver(handle) { api, h ->
                h.onConferenceListUpdated(api, VccsConference.OnConferenceListUpdated(handle, VccsConference.ConferenceListUpdatedEvent(listOf(listChange))))
            }
            if (renewed) deliver(handle) { api, h -> h.onParticipantListUpdated(api, participants) }
        }
    }

    internal fun unsubscribe(handle: Int, bridgeUri: String) {
        val unsubscribed = synchronized(this) {
            val session = mSessions[handle]
            (session?.conference?.bridgeNumber == bridgeUri).also { if (it) session!!.conference = null }
        }
        sendTo(handle) { api, h ->
            if (unsubscribed) h.onUnsubscribe(api, VccsConference.OnUnsubscribe(handle))
            else h.onUnsubscribeFailure(api, VccsConference.OnUnsubscribeFailure(handle, "NOT_SUBSCRIBED"))
        }
    }

    /** The account's subscribed conference, if [conferenceHandle] names it. */
    private fun subscribed(handle: Int, conferenceHandle: Long): Pair<Session, Conference>? = synchronized(this) {
        val session = registered(handle) ?: return null
        val conference = session.conference ?: return null
        if (conferenceHandle != conference.id) return null
        session to conference
    }

    internal fun subscriptionOf(handle: Int, conferenceHandle: Long): Conference? = subscribed(handle, conferenceHandle)?.second

    internal fun queryConferenceConfig(handle: Int, conferenceHandle: Long) {
        val subscription = subscribed(handle, conferenceHandle)
        sendTo(handle) { api, h ->
            if (subscription == null) {
                h.onQueryConferenceConfigFailure(api, VccsConference.OnQueryConferenceConfigFailure(conferenceHandle, "NOT_SUBSCRIBED"))
            } else {
                h.onQueryConferenceConfig(api, VccsConference.OnQueryConferenceConfig(conferenceHandle,
                    VccsConference.ConferenceConfigEvent("", subscription.second.recording)))
            }
        }
    }

    internal fun xmppAccountInfo(handle: Int, conferenceHandle: Long, guest: Boolean) {
        val subscription = subscribed(handle, conferenceHandle)
        if (subscription == null) {
            sendTo(handle) { api, h -> h.onXMPPAccountInfoFailure(api, VccsConference.OnXMPPAccountInfoFailure(handle, "NOT_SUBSCRIBED")) }
            return
        }
        val (session, conference) = subscription
        val user = if (guest) "guest${conference.id}p${session.participantNumber}" else session.userName
        val event = VccsConference.XMPPAccountInfoEvent(session.settings?.displayName.orEmpty(), "$user@$CHAT_HOST",
            UUID.randomUUID().toString(), CHAT_HOST, "", "conf${conference.id}@conference.$CHAT_HOST")
        sendTo(handle) { api, h -> h.onXMPPAccountInfo(api, VccsConference.OnXMPPAccountInfo(handle, conferenceHandle, event)) }
    }

    /**
     * Runs a mixer command of the account's subscription: [moderatorOnly] ones need the owner.
     * Returns 0, or 1 after telling the account's handlers why it was refused.
     */
    internal fun command(handle: Int, conferenceHandle: Long, moderatorOnly: Boolean, change: (Session, Conference) -> Boolean): Int {
        val refusal = synchronized(this) {
            val subscription = subscribed(handle, conferenceHandle)
            when {
                subscription == null -> "NOT_SUBSCRIBED"
                moderatorOnly && !isOwner(subscription.first, subscription.second) -> "NOT_MODERATOR"
                !change(subscription.first, subscription.second) -> "REFUSED"
                else -> null
            }
        } ?: return 0
        sendTo(handle) { api, h -> h.onMixerOptionsCommandFailure(api, VccsConference.OnMixerOptionsCommandFailure(conferenceHandle, refusal)) }
        return 1
    }

    internal fun setPresenter(handle: Int, conferenceHandle: Long, participant: Int): Int {
        var conference: Conference? = null
        val result = command(handle, conferenceHandle, true) { _, c ->
            conference = c
            (participant in c.participants).also { if (it) c.presenter = participant }
        }
        if (result == 0) {
            sendTo(handle) { api, h -> h.onSetScreenSharePresenter(api, VccsConference.OnSetScreenSharePresenter(conferenceHandle, participant)) }
            sendScreenShare(conference!!)
        }
        return result
    }

    // The SIP side: the phone's call to its direct address

    /** The phone's calls to direct addresses: address to call handle. */
    private val mCalls = HashMap<String, Int>()
    private lateinit var mCallApi: SipCallApi

    /** Answers the phone's call to a direct address of a subscription, and ends with it. */
    private val mCallHandler = object : SipCallApi.Handler {
        override fun onNewCall(api: SipCallApi, call: SipCallApi.Call) {
            val address = call.remoteUri.substringAfter(':')
            if (call.incoming || !address.endsWith("@$HOST")) return
            post {
                if (callConnected(address)) {
                    synchronized(this@VccsBridge) { mCalls[address] = call.handle }
                    api.accept(call.handle)
                } else {
                    api.end(call.handle)
                }
            }
        }

        override fun onCallStateChanged(api: SipCallApi, call: SipCallApi.Call) {
            if (call.incoming || call.state != SipCallApi.State.Ended) return
            val address = call.remoteUri.substringAfter(':')
            if (synchronized(this@VccsBridge) { mCalls.remove(address) } != null) post { callEnded(address) }
        }
    }

    /** The phone's call to [directAddress] is up; false if no subscription gave that address. */
    private fun callConnected(directAddress: String): Boolean {
        val (session, conference) = synchronized(this) {
            mSessions.values.firstOrNull { s ->
                s.conference?.let { "conf${it.id}.p${s.participantNumber}@$HOST" == directAddress } == true
            }?.let { it to it.conference!! }
        } ?: return false
        val participant = Participant(session.participantNumber, session.userName.ifEmpty { "guest" },
            session.settings?.displayName.orEmpty(), isOwner(session, conference))
        synchronized(this) { conference.participants[participant.number] = participant }
        sendParticipants(conference, listOf(participant), participant.number)
        return true
    }

    /** The call to [directAddress] ended: that participant leaves. */
    private fun callEnded(directAddress: String) {
        val conference = synchronized(this) { mConferences.firstOrNull { directAddress.startsWith("conf${it.id}.p") } } ?: return
        val number = directAddress.substringAfter(".p").substringBefore('@').toIntOrNull() ?: return
        leave(conference.accessCode, number)
    }

    // The other participants

    /** Another participant joins [accessCode]'s conference; returns its participant number. */
    fun join(accessCode: String, displayName: String, moderator: Boolean): Int {
        val conference = conference(accessCode) ?: return -1
        val participant = synchronized(this) {
            Participant(conference.nextParticipant++, displayName.lowercase(), displayName, moderator)
                .also { conference.participants[it.number] = it }
        }
        sendParticipants(conference, listOf(participant))
        return participant.number
    }

    fun leave(accessCode: String, number: Int) = remove(accessCode, number, ParticipantStatus.CALL_STATUS_LEFT)

    /** The host removes participant [number]; the phone's own account hears reason 4104. */
    fun kick(accessCode: String, number: Int) = remove(accessCode, number, ParticipantStatus.CALL_STATUS_KICKED)

    fun setTalking(accessCode: String, number: Int, talking: Boolean) {
        val conference = conference(accessCode) ?: return
        forEachSubscriber(conference) { session, _ ->
            sendTo(session.handle) { api, h ->
                h.onVoiceActivityChanged(api, VccsConference.OnVoiceActivityChanged(conference.id, number, talking))
            }
        }
    }

    /** Participant [number] shares its screen at [url], or stops ([url] empty). */
    fun shareScreen(accessCode: String, number: Int, url: String) {
        val conference = conference(accessCode) ?: return
        synchronized(this) {
            conference.presenter = number
            conference.screenShareUrl = url
            conference.screenShareActive = url.isNotEmpty()
        }
        sendScreenShare(conference)
    }

    internal fun remove(accessCode: String, number: Int, callStatus: Int) {
        val conference = conference(accessCode) ?: return
        val participant = synchronized(this) { conference.participants.remove(number)?.also { conference.gone[number] = it } } ?: return
        participant.callStatus = callStatus
        sendParticipants(conference, listOf(participant))
        if (callStatus != ParticipantStatus.CALL_STATUS_KICKED) return
        val victim = synchronized(this) { mSessions.values.firstOrNull { it.conference === conference && it.participantNumber == number } }
        if (victim != null) {
            post {
                accountApi.notifyHandlers(VccsAccount.VccsAccountStateChangedEvent(victim.handle, victim.state, victim.state, REASON_KICKED))
            }
            val address = "conf${conference.id}.p$number@$HOST"
            synchronized(this) { mCalls.remove(address) }?.let { handle -> post { mCallApi.end(handle) } }
        }
    }

    /** Tells the subscribers of [changed]; the participant [joined] gets the whole list. */
    internal fun sendParticipants(conference: Conference, changed: Collection<Participant>, joined: Int = -1) {
        forEachSubscriber(conference) { session, statuses ->
            val sent = if (session.participantNumber == joined) {
                statuses.values
            } else {
                changed.map { p -> statuses[p.number] ?: status(conference, p) }
            }
            val event = VccsConference.OnParticipantListUpdated(conference.id,
                VccsConference.ParticipantListUpdatedEvent(sent.map { VccsConference.ParticipantListChange(it) }))
            sendTo(session.handle) { api, h -> h.onParticipantListUpdated(api, event) }
        }
    }

    private fun status(conference: Conference, p: Participant) = ParticipantStatus(p.number, p.userId, p.userId,
        p.displayName, p.muted, p.moderator, conference.videoFloor == p.number, p.recording, p.callStatus)

    private fun sendScreenShare(conference: Conference) {
        val event = synchronized(this) {
            VccsConference.ScreenShareConfigEvent(conference.screenShareUrl, conference.screenShareActive, conference.presenter, emptyList())
        }
        forEachSubscriber(conference) { session, _ ->
            sendTo(session.handle) { api, h -> h.onScreenShareConfigChanged(api, VccsConference.OnScreenShareConfigChanged(conference.id, event)) }
        }
    }

    private fun forEachSubscriber(conference: Conference, block: (Session, Map<Int, ParticipantStatus>) -> Unit) {
        val (subscribers, statuses) = synchronized(this) {
            mSessions.values.filter { it.conference === conference && it.state == VccsAccountState.Registered } to
                    conference.participants.values.associate { it.number to status(conference, it) }
        }
        subscribers.forEach { block(it, statuses) }
    }

    private fun sendTo(handle: Int, event: (SipVccsConferenceApi, SipVccsConferenceHandler) -> Unit) {
        post { deliver(handle, event) }
    }

    /** A session whose connection dropped hears nothing until it is back. */
    private fun deliver(handle: Int, event: (SipVccsConferenceApi, SipVccsConferenceHandler) -> Unit) {
        val handlers = synchronized(this) { mSessions[handle]?.takeUnless { it.dropped }?.handlers?.let { ArrayList(it) } } ?: return
        handlers.forEach { event(conferenceApi, it) }
    }

    companion object {
        /** The bridge's host name, for its websocket and SIP sides. */
        const val HOST = "bridge.vccs.test"
        const val CHAT_HOST = "chat.vccs.test"
        const val REASON_KICKED = 4104

        private val sBridges = WeakHashMap<SipPhone, VccsBridge>()

        /** The bridge answers on the engine's thread, in order with the SIP accounts' events. */
        internal fun post(block: () -> Unit) {
            SdkThread.post(block)
        }

        @JvmStatic
        fun get(phone: SipPhone): VccsBridge = synchronized(sBridges) {
            sBridges.getOrPut(phone) {
                VccsBridge().also {
                    it.accountApi = SipVccsAccountApi(it)
                    it.conferenceApi = SipVccsConferenceApi(it)
                    it.mCallApi = SipCallApi.get(phone)
                    it.mCallApi.addHandler(it.mCallHandler)
                    (phone as? SipPhoneAndroid)?.context?.let { context -> it.followNetwork(context) }
                }
            }
        }
    }
}
