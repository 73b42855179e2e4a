/*
 * Runs FCMMessageReceiverService under Robolectric against the XmppServer bound to the SIP phone.
 * pushRegisteredAccount registers alice's XMPP account while an activity is in the foreground and
 * waits for bob's first message. It then stops that activity, so the account moves from XMPP to
 * push. Tests then deliver messages through the server and hand its recorded push payload to
 * onMessageReceived. They check the IM notification, its Reply, Snooze and Mark-as-read actions,
 * and how VoipService runs them. The engine works on its own threads, so await polls conditions
 * while idling the main looper, and deleteAccounts shuts accounts down after each test.
 */
package com.lanvino.common.push.fcm

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.app.RemoteInput
import com.counterpath.sdk.XmppServer
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.service.VoipService
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.tap
import com.lanvino.voip.ui.main.texts
import com.lanvino.voip.ui.main.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** IM pushes reach the app's service from its start; the IM notification's actions are handled. */
@RunWith(RobolectricTestRunner::class)
class FCMMessageReceiverServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the NotificationManager again.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * JUnit makes a new test instance per test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(FCMMessageReceiverService::class.java).create().get()
    private val server = XmppServer.get(BriaGraph.sipStackManager.sipPhone, "example.com")
    /**
     * The conversation key: account type, local address and remote address, joined by "|".
     */
    private val BOBS_CONVERSATION = "XMPP|alice@example.com|bob@example.com"

    @Before
    fun grantNotifications() {
        // Without POST_NOTIFICATIONS granted, the app would not post the IM notifications the
        // tests inspect.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The engine's threads outlive the test: the accounts are shut down so they stay quiet. */
    @After
    fun deleteAccounts() {
        BriaGraph.accounts.getAccounts().forEach { BriaGraph.accounts.deleteAccount(it) }
    }

    private fun await(what: String, condition: () -> Boolean) {
        // Gives up after 10 seconds, failing with the message for what was awaited.
        val until = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("Timed out waiting for $what", System.currentTimeMillis() < until)
            // Each round idles the main looper, so results the engine hands back get handled, then
            // sleeps 10 ms.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The app in the foreground with alice@example.com registered, then in the background on push. */
    private val activity = Robolectric.buildActivity(Activity::class.java)

    private fun pushRegisteredAccount(): Account {
        // The token goes in first, stored in GcmRegistrationId as
        // newTokenReachesThePushChannelsSetting shows.
        service.onNewToken("token-1")
        activity.setup()
        val template = AccountTemplate("Alice", EAccountType.Xmpp)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, "secret")
        template.set(EAccountSetting.Enabled, "true")
        // Observer callbacks can come from engine threads, so a copy-on-write list lets await read
        // entries such as "XmppPush Created" while they are added.
        val pushStates = CopyOnWriteArrayList<String>()
        val observer = object : IAccountsStateObserver {
            override fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
                pushStates.add("${channelId.channel} ${state.name}")
            }
        }
        BriaGraph.accounts.attachStateObserver(observer)
        val account = BriaGraph.accounts.createAccount(template).account!!
        // The engine's confirmation (Created) and the foreground's unregistration race: either ends it
        await("the push channel set up") { account.state == ERegistrationState.Registered && pushStates.any { it == "XmppPush Created" || it == "XmppPush Unregistered" } }
        // Bob's first message comes over XMPP and creates the conversation before any push.
        server.deliver("bob@example.com/phone", "alice@example.com", "Hello")
        await("bob's conversation") { BriaGraph.imData.getConversationByParticipants(BOBS_CONVERSATION) != null }
        activity.pause().stop()
        // In the background the account registers for push and drops its plain XMPP channel.
        await("push registration") { account.isPushRegistered && "Xmpp Unregistered" in pushStates }
        return account
    }

    /**
     * Builds a push by hand with a fixed account and unread count; nickname is added only when one
     * is given.
     */
    private fun push(body: String, sender: String = "bob@example.com/phone", nickname: String? = null) = RemoteMessage(Bundle().apply {
        nickname?.let { putString("nickname", it) }
        putString("account", "alice@example.com")
        putString("sender", sender)
        putString("unread-messages", "1")
        putString("body", body)
    })

    /** Bob's next IM to alice comes by push, as the server sends it. Returns their conversation's id. */
    private fun pushIntoBobsConversation(body: String = "Lunch?"): Long {
        server.deliver("bob@example.com/phone", "alice@example.com", body)
        // The server records the push payload for each message it delivers; the last one is copied
        // key by key into the RemoteMessage.
        service.onMessageReceived(RemoteMessage(Bundle().apply { server.pushes.last().forEach { (key, value) -> putString(key, value) } }))
        // Throws if the push did not land in bob's conversation, because of the !!.
        return BriaGraph.imData.getConversationByParticipants(BOBS_CONVERSATION)!!.id
    }

    @Test
    fun newTokenReachesThePushChannelsSetting() {
        service.onNewToken("token-2")
        // A new token is written straight into GcmRegistrationId.
        assertEquals("token-2", BriaGraph.settings.getStr(ESetting.GcmRegistrationId))
    }

    private fun postedNotification(): Notification? =
        notifications.allNotifications.singleOrNull()

    /** The launcher opened by a tap on [notification], a user logged in. */
    private fun opened(notification: Notification): MainActivity {
        // An owner is set first, so MainActivity opens as a logged-in user.
        BriaGraph.settings.setOwner("user")
        // The activity gets the intent saved in the notification's content PendingIntent, as a tap
        // would deliver it.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
    }

    @Test
    fun imPushInTheBackgroundPostsTheNotificationWithItsThreeActionsAndItsTapOpensTheConversation() {
        pushRegisteredAccount()
        val conversationId = pushIntoBobsConversation()
        // A group-chat push from a conference address posts a second notification next to bob's.
        service.onMessageReceived(push("All here?", "dev@conference.example.com/bob", "Bob"))

        // IM notifications are posted under their conversation id.
        val notification = notifications.getNotification(conversationId.toInt())
        assertEquals("Lunch?", notification.extras.getString(Notification.EXTRA_TEXT))
        // Actions are in fixed order; runAction's indexes rely on it: 0 Reply, 1 Snooze, 2 Mark as
        // read.
        assertEquals(listOf("Reply", "Snooze", "Mark as read"), notification.actions.map { it.title.toString() })
        assertEquals(UseCaseReplyToOneOnOneConversationFromNotification.REMOTE_INPUT_KEY,
            notification.actions[0].remoteInputs.single().resultKey)
        // A message shown from a push is stored with fcmNotified set.
        assertTrue(BriaGraph.imData.getMessages(conversationId).any { it.fcmNotified && it.message == "Lunch?" })

        // Tapping the group-chat notification opens the launcher with a "Join room" prompt.
        assertTrue(opened(notifications.allNotifications.single { it != notification }).texts().contains("Join room"))
        val conversation = opened(notification)
        // The conversation opened by the tap shows the earlier XMPP message as well as the pushed
        // one.
        assertTrue(conversation.texts().containsAll(listOf("bob@example.com", "Hello", "Lunch?")))
        assertFalse(conversation.isFinishing)
        conversation.type("Sure")
        conversation.tap("Send")
        // The answer typed in the opened conversation reaches bob through the server.
        await("the answer at bob's") { server.sent.any { it.to == "bob@example.com" && it.body == "Sure" } }
        assertTrue(conversation.texts().contains("Sure"))
    }

    @Test
    fun aDuplicateOrAPushForAnAccountNotOnPushIsDroppedAndAnUnknownConversationWakesTheAccount() {
        val account = pushRegisteredAccount()

        // bob's "Hello" already arrived over XMPP, so this push duplicates it and posts nothing.
        service.onMessageReceived(push("Hello"))
        assertNull(postedNotification())

        server.deliver("carol@example.com/phone", "alice@example.com", "Hi")
        // carol has no conversation yet, so her push brings the account back onto XMPP to fetch
        // the message.
        service.onMessageReceived(RemoteMessage(Bundle().apply { server.pushes.single().forEach { (key, value) -> putString(key, value) } }))
        await("carol's message over XMPP, shown") { postedNotification()?.extras?.getString(Notification.EXTRA_TEXT) == "Hi" }
        await("the account back on XMPP") { !account.isPushRegistered }

        // While the account is off push, a push is dropped and the shown notification keeps
        // carol's "Hi".
        service.onMessageReceived(push("Lunch?"))
        assertEquals("Hi", postedNotification()!!.extras.getString(Notification.EXTRA_TEXT))

        // Once back in the background state, the account registers for push again and new pushes
        // are shown.
        await("the account back on push") { account.isPushRegistered }
        val id = pushIntoBobsConversation("Later").toInt()
        assertEquals("Later", notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun replyHandsTheTypedTextToTheReplyUseCase() {
        pushRegisteredAccount()
        val conversationId = pushIntoBobsConversation()
        val reply = notifications.getNotification(conversationId.toInt()).actions[0]

        val typed = Intent()
        // Packs the typed text under the action's remote-input key, as the system does for an
        // inline reply.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed,
            Bundle().apply { putCharSequence(UseCaseReplyToOneOnOneConversationFromNotification.REMOTE_INPUT_KEY, "Sure") })
        // Sending with the filled intent merges its extras into the action's intent.
        reply.actionIntent.send(app, 0, typed)
        shadowOf(Looper.getMainLooper()).idle()

        // The reply is stored as an outgoing message, and the notification is cleared.
        assertTrue(BriaGraph.imData.getMessages(conversationId).any { it.outgoing && it.message == "Sure" })
        assertNull(postedNotification())
        await("the reply at bob's") { server.sent.any { it.to == "bob@example.com" && it.body == "Sure" } }
        // Bob's question, now over XMPP, keeps its place before the answer
        await("the question over XMPP") { BriaGraph.imData.getMessages(conversationId).none { it.fcmNotified } }
        assertEquals(listOf("Hello", "Lunch?", "Sure"), BriaGraph.imData.getMessages(conversationId).map { it.message })
    }

    /** Runs the service that the action's intent names, as Android does. */
    private fun runAction(index: Int, notificationId: Int) {
        // Robolectric records the service start instead of running it; the next lines start it by
        // hand.
        notifications.getNotification(notificationId).actions[index].actionIntent.send()
        val started = shadowOf(app).nextStartedService
        assertEquals(VoipService::class.java.name, started.component!!.className)
        Robolectric.buildService(VoipService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun snoozeTakesTheNotificationAwayForAWhile() {
        pushRegisteredAccount()
        val id = pushIntoBobsConversation().toInt()

        // Index 1 is Snooze.
        runAction(1, id)
        assertNull(postedNotification())

        // The notification comes back only after SNOOZE_DELAY_MS of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VoipService.SNOOZE_DELAY_MS))
        assertEquals("Lunch?", notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun markAsReadIsQueuedUntilTheAccountIsOnline() {
        val account = pushRegisteredAccount()
        val conversationId = pushIntoBobsConversation()

        // Index 2 is Mark as read.
        runAction(2, conversationId.toInt())
        assertNull(postedNotification())
        // Gives engine threads time to act, so the check below shows that nothing was marked while
        // on push.
        Thread.sleep(200)
        assertTrue(BriaGraph.imData.getMessages(conversationId).none { it.read })

        // Bringing the account online lets the queued read markers run, locally and then at the
        // server.
        account.forceForeground()
        await("read markers") { BriaGraph.imData.getMessages(conversationId).all { it.read } }
        await("the read marker at bob's") { "alice@example.com bob@example.com" in server.readMarkers }
    }
}
