/*
 * Covers the two channels of an XMPP account, Xmpp and XmppPush, as the app moves between
 * foreground, background and process end. The activity started in setUp puts the app in the
 * foreground; pausing and stopping it makes the push channel register and the Xmpp channel
 * unregister, and starting it again reverses that. awaitTold waits until every expected entry has
 * been told, then returns everything since its previous call, grouped by channel. This lets
 * assertions check order within a channel while ignoring how channels interleave. The push token
 * and IM presence settings are set before the account is created.
 */
package com.lanvino.common.controller.accounts.core.registration

import android.app.Activity
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import android.os.Process
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class XmppRegistrationTest {
    /**
     * Thread-safe, because observer calls come from other threads while awaitTold polls and clears
     * the list.
     */
    private val told = CopyOnWriteArrayList<String>()
    private val observer = object : IAccountsStateObserver {
        override fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            told.add("${channelId.channel} ${state.name}")
        }
    }
    /** A started activity: the app is in the foreground. */
    private val activity = Robolectric.buildActivity(Activity::class.java)

    @Before
    fun setUp() {
        BriaGraph.accounts.attachStateObserver(observer)
        activity.setup()
    }

    private fun createXmppAccount(password: String?): Account {
        val template = AccountTemplate("Alice", EAccountType.Xmpp)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, password)
        template.set(EAccountSetting.Enabled, "true")
        return BriaGraph.accounts.createAccount(template).account!!
    }

    private fun createRegisteredXmppAccountWithPush(): Account {
        // A push token set before creation lets the push channel go on to Creating; without it the
        // channel fails, as withoutPushTokenThePushChannelFails checks.
        BriaGraph.settings.set(ESetting.GcmRegistrationId, "token-1")
        // Waits until Xmpp has registered and the push channel has settled as Unregistered in the
        // foreground, and clears the list so each test starts fresh.
        return createXmppAccount("secret").also { awaitTold("Xmpp Registered", "XmppPush Created", "XmppPush Unregistered") }
    }

    /** Waits until each of [expected] is told, then returns by channel what was told since the last call. */
    private fun awaitTold(vararg expected: String): Map<String, List<String>> {
        // A 10 second ceiling; on timeout the loop ends without failing, and the assertions fail
        // on what was seen.
        val until = System.currentTimeMillis() + 10000
        while (!told.containsAll(expected.toList()) && System.currentTimeMillis() < until) Thread.sleep(10)
        // The extra 200 ms lets trailing states arrive before the snapshot.
        Thread.sleep(200)
        val seen = told.toList()
        told.clear()
        // groupBy keeps each channel's states in the order they were told, for example "Xmpp
        // Registered" lands under Xmpp as Registered.
        return seen.groupBy({ it.substringBefore(' ') }, { it.substringAfter(' ') })
    }

    @Test
    fun pushTakesOverInTheBackgroundAndXmppComesBackInTheForeground() {
        BriaGraph.settings.set(ESetting.GcmRegistrationId, "token-1")
        val account = createXmppAccount("secret")

        val started = awaitTold("Xmpp Registered", "XmppPush Created", "XmppPush Unregistered")
        // The Xmpp channel's full start order is fixed, unlike the push channel's below.
        assertEquals(listOf("Created", "Registering", "Registered"), started["Xmpp"])
        // The engine's Created and the foreground's Unregistered race; an observer may be told either last
        assertTrue(started["XmppPush"]!!.containsAll(listOf("Configured", "Creating")))
        assertEquals(ERegistrationState.Registered, account.state)
        // In the foreground only Xmpp is registered, not push.
        assertFalse(account.isPushRegistered)

        // Pausing and stopping the only activity puts the app in the background.
        activity.pause().stop()
        val background = awaitTold("XmppPush Registered", "Xmpp Unregistered")
        assertEquals(listOf("Registering", "Registered"), background["XmppPush"])
        assertEquals(listOf("Unregistering", "Unregistered"), background["Xmpp"])
        assertTrue(account.isPushRegistered)
        // The account's state stays Registered while only the push channel is registered.
        assertEquals(ERegistrationState.Registered, account.state)

        // Restarting the activity brings the app back to the foreground.
        activity.start()
        val foreground = awaitTold("Xmpp Registered", "XmppPush Unregistered")
        assertEquals(listOf("Registering", "Registered"), foreground["Xmpp"])
        assertFalse(account.isPushRegistered)
    }

    @Test
    fun atTheAppsEndPushTakesOverBeforeTheProcessEnds() {
        val account = createRegisteredXmppAccountWithPush()

        // Ending the app must hand over to push before the process is killed.
        BriaGraph.application.die()

        // Robolectric records the kill instead of ending the test process, so the test can still
        // read what was told.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // With nothing expected, containsAll holds at once, so this only waits 200 ms and returns
        // what was told during the shutdown.
        val ended = awaitTold()
        assertEquals(listOf("Registering", "Registered"), ended["XmppPush"])
        assertEquals(listOf("Unregistering", "Unregistered"), ended["Xmpp"])
        assertTrue(account.isPushRegistered)
    }

    @Test
    fun atTheAppsEndWithoutAServerPushComponentXmppIsUnregistered() {
        // A server without a push component makes the push channel fail, so at the app's end the
        // Xmpp channel just unregisters.
        XmppServer.get(BriaGraph.sipStackManager.sipPhone, "example.com").hasPushComponent = false
        createXmppAccount("secret")
        awaitTold("Xmpp Registered", "XmppPush RegistrationFailed")

        BriaGraph.application.die()

        assertEquals(listOf("Unregistering", "Unregistered"), awaitTold("Xmpp Unregistered")["Xmpp"])
    }

    @Test
    fun deletingTheAccountDeletesBothChannels() {
        val account = createRegisteredXmppAccountWithPush()

        BriaGraph.accounts.deleteAccount(account)

        val deleted = awaitTold("Xmpp Deleted", "XmppPush Deleted")
        // Unregistered is filtered out, so its place among the delete steps is not checked.
        assertEquals(listOf("Unregistering", "Deleting", "Deleted"), deleted["Xmpp"]!!.filter { it != "Unregistered" })
        // After deletion the account reports Unregistered.
        assertEquals(ERegistrationState.Unregistered, account.state)
    }

    @Test
    fun withoutPushTokenThePushChannelFails() {
        createXmppAccount("secret")

        val started = awaitTold("Xmpp Registered", "XmppPush RegistrationFailed")
        // Without a push token the push channel fails before it reaches Creating.
        assertFalse("Creating" in started["XmppPush"]!!)
    }

    @Test
    fun imPresenceOffKeepsXmppUnregisteredUntilItIsSwitchedOn() {
        // With IM presence off, the Xmpp channel is created but stays Unregistered; switching it
        // on later registers it without recreating the channel.
        BriaGraph.settings.set(ESetting.ImPresence, false)
        val account = createXmppAccount("secret")
        assertEquals(listOf("Created", "Unregistered"), awaitTold("Xmpp Unregistered")["Xmpp"])

        BriaGraph.settings.set(ESetting.ImPresence, true)
        assertEquals(listOf("Registering", "Registered"), awaitTold("Xmpp Registered")["Xmpp"])
        assertEquals(ERegistrationState.Registered, account.state)
    }

    @Test
    fun aRefusedLoginFailsAndANewPasswordRegisters() {
        // A null password makes the server refuse the login.
        val account = createXmppAccount(null)
        assertEquals(listOf("Created", "Registering", "RegistrationFailed"), awaitTold("Xmpp RegistrationFailed")["Xmpp"])
        assertEquals(ERegistrationState.RegistrationFailed, account.state)

        BriaGraph.accounts.updateAccount(account, account.data.getTransaction().set(EAccountSetting.Password, "secret"))
        val rebuilt = awaitTold("Xmpp Registered")["Xmpp"]!!
        // The new password rebuilds the channel; takeLast(4) skips whatever teardown states come
        // before Deleted.
        assertEquals(listOf("Deleted", "Created", "Registering", "Registered"), rebuilt.takeLast(4))
        assertEquals(ERegistrationState.Registered, account.state)
    }
}
