/*
 * Follows a SIP account's registration through the app graph by recording per-channel states and
 * account-level ERegistrationState values in one ordered list. awaitTold polls until the last
 * entry equals the wanted one, waits 100 ms more so trailing events show up, then returns and
 * clears the list. Each step of a test therefore checks only what its own action caused. The tests
 * cover registering at creation, enabling, changing the domain, disabling, and a missing domain.
 */
package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SipRegistrationTest {
    /**
     * Thread-safe, because observer calls come from other threads while the test reads and clears
     * the list.
     */
    private val told = CopyOnWriteArrayList<String>()
    private val observer = object : IAccountsStateObserver {
        override fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            told.add("${channelId.channel} ${state.name}")
        }

        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // Account-level entries start with "account", which keeps them apart from channel
            // entries in the same list.
            told.add("account $state")
        }
    }

    private fun createSipAccount(domain: String?, enabled: Boolean): Account {
        BriaGraph.accounts.attachStateObserver(observer)
        val template = AccountTemplate("Alice", EAccountType.Sip)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, domain)
        template.set(EAccountSetting.Password, "secret")
        // Enabled is stored as the text "true" or "false".
        template.set(EAccountSetting.Enabled, enabled.toString())
        return BriaGraph.accounts.createAccount(template).account!!
    }

    /** What the observer was told until [last], then nothing more for a moment. */
    private fun awaitTold(last: String): List<String> {
        val until = System.currentTimeMillis() + 5000
        // Only the last entry is compared; if another event lands after the wanted one before the
        // check, the loop runs on to the 5 second limit.
        while (told.lastOrNull() != last && System.currentTimeMillis() < until) Thread.sleep(10)
        Thread.sleep(100)
        return told.toList().also { told.clear() }
    }

    @Test
    fun anEnabledSipAccountRegistersFromTheAppsStart() {
        val account = createSipAccount("example.com", true)

        // For each step the channel state comes before the matching account state.
        assertEquals(listOf("Sip Created", "Sip Registering", "account Registering", "Sip Registered", "account Registered"),
            awaitTold("account Registered"))
        // The account's own state agrees with the last account-level entry.
        assertEquals(ERegistrationState.Registered, account.state)
    }

    @Test
    fun enablingRegistersChangingTheDomainRegistersAgainAndDisablingUnregisters() {
        val accounts = BriaGraph.accounts
        val account = createSipAccount("example.com", false)
        // A disabled account only gets its channel created, with no registration attempt.
        assertEquals(listOf("Sip Created"), awaitTold("Sip Created"))

        // enableAccount alone is enough to start registering.
        accounts.enableAccount(account)
        assertEquals(listOf("Sip Registering", "account Registering", "Sip Registered", "account Registered"),
            awaitTold("account Registered"))

        // A domain change first unregisters, then deletes and recreates the channel and registers
        // again; only the first two entries and the relative order of the three filtered ones are
        // checked, since other entries may come in between.
        accounts.updateAccount(account, account.data.getTransaction().set(EAccountSetting.Domain, "example.org"))
        val rebuilt = awaitTold("account Registered")
        assertEquals(listOf("Sip Unregistering", "account Unregistered"), rebuilt.take(2))
        assertEquals(listOf("Sip Deleted", "Sip Created", "Sip Registering"), rebuilt.filter { it in setOf("Sip Deleted", "Sip Created", "Sip Registering") })

        accounts.updateAccount(account, account.data.getTransaction().set(EAccountSetting.Enabled, false))
        // On disable, the account is reported Unregistered before the channel's own Unregistered.
        assertEquals(listOf("Sip Unregistering", "account Unregistered", "Sip Unregistered"), awaitTold("Sip Unregistered"))
        assertEquals(ERegistrationState.Unregistered, account.state)
    }

    @Test
    fun anAccountWithoutDomainFailsToRegister() {
        // A null domain still creates the channel and tries to register, then fails at both
        // channel and account level.
        val account = createSipAccount(null, true)

        assertEquals(listOf("Sip Created", "Sip Registering", "account Registering", "Sip RegistrationFailed", "account RegistrationFailed"),
            awaitTold("account RegistrationFailed"))
        assertEquals(ERegistrationState.RegistrationFailed, account.state)
    }
}
