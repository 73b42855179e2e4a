/*
 * Drives the RemoteSync channel of a SIP account through the app graph and records the channel
 * states an IAccountsStateObserver is told. Each test creates an enabled SIP account with remote
 * sync pointed at a server. awaitRemoteSync then waits until the Sip channel has registered and
 * the wanted RemoteSync state has appeared, and returns each RemoteSync state once. Global
 * settings changed before the account exists decide whether the channel connects, fails or stays
 * silent.
 */
package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RemoteSyncRegistrationTest {
    /**
     * Thread-safe, because the observer adds entries from other threads while the test polls the
     * list and clears it.
     */
    private val told = CopyOnWriteArrayList<String>()
    private val observer = object : IAccountsStateObserver {
        override fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            // Entries read like "RemoteSync Connected"; awaitRemoteSync splits them at the first
            // space.
            told.add("${channelId.channel} ${state.name}")
        }
    }

    private fun createSipAccount(remoteSyncPassword: String?): Account {
        // Attached before createAccount, so no early state is missed.
        BriaGraph.accounts.attachStateObserver(observer)
        val template = AccountTemplate("Alice", EAccountType.Sip)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, "secret")
        template.set(EAccountSetting.Enabled, "true")
        template.set(EAccountSetting.RemoteSyncEnabled, "true")
        template.set(EAccountSetting.RemoteSyncServer, "sync.example.com")
        // A null password makes the server refuse the login, which aRefusedLoginFails relies on.
        template.set(EAccountSetting.RemoteSyncPassword, remoteSyncPassword)
        return BriaGraph.accounts.createAccount(template).account!!
    }

    /**
     * Waits until the Sip channel and [last] are told, then returns the states the RemoteSync channel
     * was told, each once (the module's replayed Connecting repeats the channel's own).
     */
    private fun awaitRemoteSync(last: String?): List<String> {
        // A 5 second ceiling; on timeout the loop just ends, and the assertion fails on what was
        // seen.
        val until = System.currentTimeMillis() + 5000
        // Sip Registered is always required, so when last is null the wait ends on the SIP
        // registration alone.
        while (!(told.contains("Sip Registered") && (last == null || told.contains("RemoteSync $last")))
                && System.currentTimeMillis() < until) Thread.sleep(10)
        // The extra 200 ms lets trailing states arrive, so an unexpected state after the wanted
        // one still shows up in the result.
        Thread.sleep(200)
        // distinct removes the repeated Connecting, and clearing makes the next call see only
        // states caused after this one.
        return told.filter { it.startsWith("RemoteSync ") }.map { it.substringAfter(' ') }.distinct().also { told.clear() }
    }

    @Test
    fun theSipAccountConnectsItsRemoteSyncAndDisconnectsItWhenDisabled() {
        val account = createSipAccount("secret")
        assertEquals(listOf("Connecting", "Connected"), awaitRemoteSync("Connected"))

        // Disabling the account takes the channel down, and only Disconnected is reported.
        BriaGraph.accounts.updateAccount(account, account.data.getTransaction().set(EAccountSetting.Enabled, false))
        assertEquals(listOf("Disconnected"), awaitRemoteSync("Disconnected"))
    }

    @Test
    fun aRefusedLoginFails() {
        createSipAccount(null)
        assertEquals(listOf("Connecting", "ConnectionFailed"), awaitRemoteSync("ConnectionFailed"))
    }

    @Test
    fun wifiOnlyRegistrationFailsOffWifi() {
        // With wifi-only registration on, the channel fails without ever reporting Connecting.
        BriaGraph.settings.set(ESetting.FeatureWifiOnlyRegistration, true)
        createSipAccount("secret")
        assertEquals(listOf("ConnectionFailed"), awaitRemoteSync("ConnectionFailed"))
    }

    @Test
    fun withTheFeatureOffNothingConnects() {
        // With the remote sync feature off, no RemoteSync state is reported, even though the SIP
        // account registers.
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, false)
        createSipAccount("secret")
        assertEquals(emptyList<String>(), awaitRemoteSync(null))
    }
}
