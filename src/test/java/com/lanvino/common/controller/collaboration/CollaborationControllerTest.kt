/*
 * Runs the collaboration controller end to end against the Vccs bridge found for the graph's SIP
 * phone. Each test adds a conference to the bridge and starts collaboration from a join link, or
 * with no link from the host link in settings. It then waits until the proxy observer has recorded
 * the expected callbacks and checks the controller's state, the bridge's conference record, and
 * the accounts and chat rooms the controller adds and removes. All callbacks go into one
 * synchronized list that toldOf searches by name, and joined waits until the controller has both
 * announced the join and set its conference call.
 */
package com.lanvino.common.controller.collaboration

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import com.counterpath.sdk.VccsBridge
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.R
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.provisioning.ProvisioningServer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.reactivex.plugins.RxJavaPlugins
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections

/** Conferences on the engine's stand-in bridge, joined and led through the app's own controller. */
@RunWith(RobolectricTestRunner::class)
class CollaborationControllerTest {
    /**
     * The controller and the bridge come from the shared graph, and the bridge is fetched for the
     * same SIP phone the controller uses, so conferences added to it are the ones the controller's
     * calls reach.
     */
    private val controller = BriaGraph.collaborationController
    private val bridge = VccsBridge.get(BriaGraph.sipStackManager.sipPhone)
    /** What the observer was told, as "method argument". */
    private val told: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Any method invoked on the proxy is recorded as its name followed by each argument's
     * toString, joined by single spaces. For example, onPinSubscriptionFailed("1111") becomes
     * "onPinSubscriptionFailed 1111". A call without arguments gets a null args array and is
     * recorded as the bare name.
     */
    private val observer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICollaborationObserver::class.java)) { _, method, args ->
        told.add((listOf(method.name) + (args?.map { "$it" } ?: emptyList())).joinToString(" "))
        // Returns null for every callback, which a proxy may do for methods declared as returning
        // nothing.
        null
    } as ICollaborationObserver

    /**
     * The observer is attached weakly, but the field keeps it reachable for as long as the test
     * instance lives, so callbacks keep arriving during the test.
     */
    init {
        // Registers the user and password that the conferences below are owned by and that the
        // host and provisioning tests log in with.
        bridge.addUser("hana", "secret", "Hana")
        controller.observable.attachWeakObserver(observer)
    }

    /**
     * Matches a whole entry, or the name followed by a space and arguments. So "onCollabError"
     * also matches "onCollabError 42", but a bare prefix such as "onCollab" matches neither that
     * nor "onCollabEnded". Iterating a synchronized list needs its lock, because callbacks may
     * append from other threads meanwhile.
     */
    private fun toldOf(name: String) = synchronized(told) { told.any { it == name || it.startsWith("$name ") } }

    /**
     * The account the controller creates for the conference call is recognised only by its fixed
     * account name; null means it has been removed or never made.
     */
    private fun directAccount() =
        BriaGraph.accounts.accounts.firstOrNull { it.getStr(EAccountSetting.AccountName) == CollaborationController.COLLAB_ACCOUNT_NAME }

    private fun joined() {
        // Both conditions are checked, so the tests go on only once the join callback has been
        // recorded and the call object is also in place.
        waitFor("participant list") { toldOf("onSelfJoinedConference") && controller.conferenceCall != null }
    }

    @Test
    fun guestJoinsFromALinkFollowsTheConferenceAndLeaves() {
        val conference = bridge.addConference("hana", "735201")
        // The host joins first, so once the controller has joined as a guest the bridge counts two
        // participants.
        val host = bridge.join("735201", "Hana", true)

        // Returns true because the link parses; the second argument names where the start came
        // from.
        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(conference)), "contacts"))
        joined()
        val monitored = controller.monitoredConference!!
        assertEquals(conference.id, monitored.handle)
        assertTrue(monitored.isGuestAccess)
        assertFalse(monitored.isHost)
        assertTrue(controller.conferenceCall!!.isVccsCall)
        assertNotNull(directAccount())
        assertEquals(2, conference.participants.size)
        assertTrue(controller.isConferenceLive)

        // An unmute that the bridge refuses, as the host locked the mutes, is only logged.
        val rxErrors = Collections.synchronizedList(ArrayList<Throwable>())
        // Captures any Rx error that no subscriber handles, and reset restores the default
        // handler, so an empty list shows the refused unmute never surfaced as an unhandled error.
        RxJavaPlugins.setErrorHandler { rxErrors.add(it) }
        conference.muteLock = true
        controller.networkMute(false)
        RxJavaPlugins.reset()
        assertTrue(rxErrors.isEmpty())

        // The conference chat starts once the bridge call is up.
        waitFor("chat") { toldOf("onCollabChatStarted") }
        val chatInfo = controller.conferenceChatInfo!!
        // Kept as a lambda so the same lookup can run again after the conference ends, when the
        // account should be gone.
        val chatAccount = { BriaGraph.accounts.accounts.firstOrNull { it.getStr(EAccountSetting.AccountName) == "Collab XMPP" } }
        // The chat user name is the chat account's user name and domain joined by "@".
        assertEquals(chatInfo.username, chatAccount()!!.let { "${it.getStr(EAccountSetting.UserName)}@${it.getStr(EAccountSetting.Domain)}" })
        // The room address is built from the conference id; an id of 7 gives "conf7@conference."
        // followed by the bridge's chat host.
        assertEquals("conf${conference.id}@conference.${VccsBridge.CHAT_HOST}", chatInfo.chatRoomJid)
        // blockingFirst returns the value the observable holds now, which must wrap the same chat
        // info the controller exposes.
        assertEquals(Optional.of(chatInfo), controller.collabXmppChatInfoObservable.blockingFirst())

        // Others talk and share their screen.
        bridge.setTalking("735201", host, true)
        waitFor("voice activity") { toldOf("onParticipantVoiceActivityChanged") }
        assertNotNull(controller.voiceActivityChangeList.get(host))
        bridge.shareScreen("735201", host, "https://share.vccs.test/s/1")
        waitFor("screen share") { toldOf("onScreenshareStarted") }
        // The URL the controller shows is the bridge's share URL with a displayName query
        // parameter appended.
        assertTrue(controller.screenshareUrl!!.startsWith("https://share.vccs.test/s/1?displayName="))
        // The presenter leaving the conference is enough to end the screen share.
        bridge.leave("735201", host)
        waitFor("presenter gone") { toldOf("onScreenshareStopped") }
        assertFalse(controller.isScreenshareActive)

        // Leaving hangs up; the call's end unsubscribes and removes the accounts.
        assertTrue(controller.leaveConference())
        // leaveConference only starts the hang-up; the checks that follow hold once the end
        // callback has been recorded.
        waitFor("end") { toldOf("onCollabEnded") }
        assertNull(controller.conferenceCall)
        assertFalse(controller.hasVccsConnection())
        assertNull(directAccount())
        assertTrue(conference.participants.isEmpty())
        assertTrue(BriaGraph.chatApi.chatRoomApi.rooms.value.none { it.jid == chatInfo.chatRoomJid })
        assertTrue(toldOf("onCollabKillActivity"))
        assertTrue(toldOf("onVccsConnectionChanged false"))
        assertNull(chatAccount())
        assertFalse(toldOf("onCollabError"))
    }

    @Test
    fun hostLeadsTheConferenceAndItsControlsComeBackAsState() {
        // With no link given, the controller finds the user's own conference through these
        // settings: the bridge URL, the login and the stored host link.
        BriaGraph.settings.set(ESetting.VccsUrl, "wss://${VccsBridge.HOST}/vccs")
        BriaGraph.settings.set(ESetting.ProvisioningUsername, "hana")
        BriaGraph.settings.set(ESetting.ProvisioningPassword, "secret")
        // The third argument is the conference PIN, the same one the PIN test below must send as a
        // guest.
        val conference = bridge.addConference("hana", "918273", "4321")
        BriaGraph.settings.set(ESetting.CollabHostConferenceLink, bridge.joinLink(conference))
        val guest = bridge.join("918273", "Guest", false)

        // No link: the user's own conference; the owner needs no PIN.
        assertTrue(controller.startCollaboration(null, "dialer"))
        joined()
        assertTrue(controller.monitoredConference!!.isHost)
        assertTrue(controller.conferenceCall!!.isHostedCollab)

        controller.networkMute(true)
        waitFor("self mute") { controller.isNetworkMuted }
        controller.setMuteAllParticipant(true)
        waitFor("others muted") { conference.participants[guest]!!.muted }
        assertTrue(controller.isMuteAllParticipants)
        // The controller reports the lock at once, while the bridge's own flag is set only later,
        // hence the wait.
        controller.setLockConference(true)
        assertTrue(controller.isConferenceLocked)
        waitFor("bridge lock") { conference.locked }

        controller.setChime(false)
        controller.setVideoLayout(VccsConference.VideoLayout.GRID)
        controller.setVideoResolution(720)
        controller.setVideoFloor(guest)
        controller.setNetworkRecording(true)
        controller.setRecordingCall(true)
        // These setters return without waiting, so all the mixer changes are awaited together on
        // the bridge's record.
        waitFor("mixer state") {
            !conference.chime && conference.videoLayout == VccsConference.VideoLayout.GRID.value &&
                    conference.videoResolution == 720 && conference.recording && conference.participants.values.any { it.recording }
        }
        waitFor("video floor") { controller.isConferenceLive && !controller.hasAssignedVideoFloor() && toldOf("onParticipantListChanged") }
        controller.setScreenSharePresenter(guest)
        // Waits for both the callback and the presenter handle in the controller's screen share
        // config to name the guest.
        waitFor("presenter") { toldOf("onPresenterInfoChanged") && controller.getScreenShareConfig()?.presenterHandle == guest }

        // The host removes the guest.
        controller.kickParticipant(guest)
        waitFor("guest removed") { toldOf("onParticipantListChanged") && guest !in conference.participants }

        // A second link while in the call asks before switching; the same one is recognised.
        controller.tryToJoinCollabConference(Uri.parse("https://${VccsBridge.HOST}/join/555555"), "contacts")
        assertTrue(toldOf("onRequestVccsPrompt"))
        controller.tryToJoinCollabConference(Uri.parse(bridge.joinLink(conference)), "contacts")
        assertTrue(toldOf("onSameVccsJoinRequested"))
        controller.tryToJoinCollabConference(null, "contacts")
        assertFalse(toldOf("onCollabError"))
    }

    @Test
    fun leavingBeforeTheChatStartsLeavesNoChatNorItsAccount() {
        val conference = bridge.addConference("hana", "373737")
        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(conference)), "contacts"))
        joined()
        assertTrue(controller.leaveConference())
        waitFor("end") { toldOf("onCollabEnded") }
        // Gives any late chat start two seconds to happen, so the checks show that none happened
        // after the leave.
        Thread.sleep(2000)
        assertTrue(BriaGraph.chatApi.chatRoomApi.rooms.value.isEmpty())
        assertTrue(BriaGraph.accounts.accounts.none { it.isTemporary })
    }

    @Test
    fun anotherLinkDuringAConferenceSwitchesToIt() {
        val first = bridge.addConference("hana", "111111")
        val second = bridge.addConference("hana", "222222")
        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(first)), "contacts"))
        joined()
        // Cleared so the next joined waits for the second conference's join callback and is not
        // satisfied by the first one.
        told.clear()

        // A second start within 4 s counts as the same tap.
        Thread.sleep(4100)
        // Starting with another link while in a conference leaves the first one and joins the
        // second, which keeps the first as the last monitored conference.
        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(second)), "contacts"))
        joined()
        assertEquals(second.id, controller.monitoredConference!!.handle)
        assertEquals(first.id, controller.lastMonitoredConference!!.handle)
        assertTrue(first.participants.isEmpty())
        // Only the controller itself is in the second conference, and nobody remains in the first.
        assertEquals(1, second.participants.size)
    }

    @Test
    fun aLeaveThatTheBridgeDoesNotAnswerIsFinishedOnTheMainThread() {
        val conference = bridge.addConference("hana", "424242")
        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(conference)), "contacts"))
        joined()
        val monitored = controller.monitoredConference!!
        // With the connection dropped, the bridge never answers the unsubscribe that the leave
        // sends.
        bridge.dropConnection()
        assertTrue(controller.leaveConference(true))
        // After 1.5 s of real time the conference is still subscribed, because the leave is
        // finished by work posted to the main looper, which Robolectric runs only when told.
        Thread.sleep(1500)
        assertFalse(monitored.isUnsubscribed)
        // Advancing the main looper's clock by one second runs that posted work, which marks the
        // conference unsubscribed and ends the collaboration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(monitored.isUnsubscribed)
        waitFor("end") { toldOf("onCollabEnded") }
    }

    @Test
    fun pinProtectedConferenceAsksForItsPin() {
        val conference = bridge.addConference("hana", "246810", "4321")

        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(conference)), "contacts"))
        waitFor("PIN request") { toldOf("onPinRequired") }
        assertTrue(controller.monitoredConference!!.isPinRequired)

        // A wrong PIN is reported with the PIN as the callback's argument, and a second try with
        // the right PIN is still allowed.
        controller.sendPinAuthentication("1111")
        waitFor("PIN refusal") { toldOf("onPinSubscriptionFailed 1111") }
        controller.sendPinAuthentication("4321")
        waitFor("PIN accepted") { toldOf("onPinSubscriptionSuccess 4321") }
        joined()
    }

    @Test
    fun lockedConferenceIsReportedAndLeft() {
        val conference = bridge.addConference("hana", "135791")
        conference.locked = true

        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(conference)), "contacts"))
        waitFor("lock report") { toldOf("onConferenceIsLocked") }
        // The error callback carries the string resource id of the lock message as its argument.
        assertTrue(toldOf("onCollabError ${R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin}"))
        waitFor("account removed") { !controller.hasVccsConnection() }
        // The collab overlay screen is kept after the lock, so the user still sees why the join
        // failed.
        assertTrue(controller.shouldKeepCollabOverlayScreen())
    }

    @Test
    fun kickedByTheHostLeavesTheConference() {
        val conference = bridge.addConference("hana", "864200")
        bridge.join("864200", "Hana", true)
        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(conference)), "contacts"))
        joined()
        // Relies on the bridge's participants map keeping join order: the host joined first, so
        // the controller's own participant is the last key.
        val self = conference.participants.keys.last()

        bridge.kick("864200", self)
        waitFor("kick") { toldOf("onSelfKicked") }
        waitFor("end") { toldOf("onCollabEnded") }
        assertTrue(controller.isParticipantKicked)
        assertNull(controller.conferenceCall)
        assertNull(directAccount())
    }

    @Test
    fun aConnectionDroppedWithTheNetworkComesBackWithItAndTheConferenceGoesOn() {
        val conference = bridge.addConference("hana", "246810")
        val host = bridge.join("246810", "Hana", true)
        assertTrue(controller.startCollaboration(Uri.parse(bridge.joinLink(conference)), "contacts"))
        joined()
        val connectivity = BriaGraph.application.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        // Sets the shadowed active network, broadcasts the connectivity change and runs the main
        // looper, so the app's receivers see the new state before this returns.
        fun setNetwork(info: NetworkInfo?) {
            shadowOf(connectivity).setActiveNetworkInfo(info)
            BriaGraph.application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
        }

        setNetwork(null)
        // Muting is retried on each poll until a collab error is recorded; while offline the mute
        // is never applied, as the next assertion checks.
        waitFor("the lost connection") { controller.networkMute(true); toldOf("onCollabError") }
        assertFalse(controller.isNetworkMuted)
        // While the app is offline the host leaves and a new guest joins, so the participant list
        // seen after reconnecting must be fetched again.
        bridge.leave("246810", host)
        val guest = bridge.join("246810", "Ann", false)
        setNetwork(network)
        waitFor("the connection back") { controller.networkMute(true); controller.isNetworkMuted }
        // After reconnecting, the controller's participant list reflects the conference as it is
        // now, and the call stays up without ending.
        waitFor("the list of now") { ParticipantManager.findById(host) == null && ParticipantManager.findById(guest) != null }
        assertNotNull(controller.conferenceCall)
        assertFalse(toldOf("onCollabEnded"))
    }

    @Test
    fun provisioningLoginKeepsTheUsersHostLink() {
        val conference = bridge.addConference("hana", "112233")
        // The server is closed when use returns, after the host link has arrived.
        ProvisioningServer().use { server ->
            server.addUser("hana", "secret", mapOf("VccsUrl" to "wss://${VccsBridge.HOST}/vccs"))
            // Provisioning supplies only the bridge URL; the host link saved to settings must then
            // be the join link of the user's conference on that bridge.
            BriaGraph.provisioning.logIn("hana", "secret", "${server.url}/config", true)
            waitFor("host link") { BriaGraph.settings.getStr(ESetting.CollabHostConferenceLink) == bridge.joinLink(conference) }
        }
    }

    @Test
    fun badLinkCannotBeParsed() {
        // A path with no conference in it cannot be parsed, so the start returns false, reports
        // the parse error's string resource id and opens no connection.
        assertFalse(controller.startCollaboration(Uri.parse("https://${VccsBridge.HOST}/no-conference"), "contacts"))
        assertTrue(toldOf("onCollabError ${R.string.tCollab_CannotParseLink}"))
        assertFalse(controller.hasVccsConnection())
    }
}
