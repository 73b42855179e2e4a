/*
 * Checks how Mwi turns account settings and server notices into a MessageCount of None, Some or
 * Exactly(n), both for one account and as a running total. Accounts are created enabled through
 * the app graph's controller, so Mwi and the engine both see them. In the shown cases a count is
 * given only for SIP accounts with a voicemail number. The last test subscribes to the total
 * before any account exists and records every emitted value as accounts are added, changed and
 * deleted.
 */
package com.lanvino.common.controller.accounts.core.mwi

import com.counterpath.sdk.SipAccount
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MwiTest {
    private fun createAccount(type: EAccountType, user: String, vararg values: Pair<EAccountSetting, String>): Account {
        val template = AccountTemplate(user, type)
        template.set(EAccountSetting.UserName, user)
        template.set(EAccountSetting.Enabled, "true")
        values.forEach { template.set(it.first, it.second) }
        // Uses the app-wide controller rather than a local one, so Mwi and its total observable
        // see these accounts.
        return BriaGraph.accounts.createAccount(template).account!!
    }

    @Test
    fun oneAccountsCountComesFromItsSettings() {
        // With a voicemail number, the stored NewVMCount of 3 is given as Exactly(3).
        val sip = createAccount(EAccountType.Sip, "alice", EAccountSetting.VMNumber to "*97", EAccountSetting.NewVMCount to "3")
        assertEquals(Mwi.MessageCount.Exactly(3), Mwi.getCountOfNewMessagesFor(sip))

        // A waiting flag with no count gives Some, since there is no number to report.
        val waiting = createAccount(EAccountType.Sip, "bob", EAccountSetting.VMNumber to "*97", EAccountSetting.MwiWaitingMsg to "YES")
        assertEquals(Mwi.MessageCount.Some, Mwi.getCountOfNewMessagesFor(waiting))

        // Without VMNumber, the stored count is ignored and the result is None.
        val noVoicemail = createAccount(EAccountType.Sip, "carol", EAccountSetting.NewVMCount to "3")
        assertEquals(Mwi.MessageCount.None, Mwi.getCountOfNewMessagesFor(noVoicemail))

        // The same settings on an XMPP account still give None, so only SIP accounts count here.
        val xmpp = createAccount(EAccountType.Xmpp, "dave", EAccountSetting.VMNumber to "*97", EAccountSetting.NewVMCount to "3")
        assertEquals(Mwi.MessageCount.None, Mwi.getCountOfNewMessagesFor(xmpp))
    }

    @Test
    fun theServersMessageWaitingNoticeGivesTheAccountsCount() {
        val alice = createAccount(EAccountType.Sip, "alice", EAccountSetting.VMNumber to "*97",
            EAccountSetting.Domain to "example.com", EAccountSetting.Password to "secret")
        // The engine delivers a notice of 4 messages for this address; it arrives asynchronously,
        // so waitFor runs the main looper until the count reads Exactly(4).
        SipAccount.setVoicemail(BriaGraph.sipStackManager.sipPhone, "alice@example.com", 4)
        waitFor("the notice") { Mwi.getCountOfNewMessagesFor(alice) == Mwi.MessageCount.Exactly(4) }
    }

    @Test
    fun theTotalFollowsTheEnabledSipAccounts() {
        val totals = ArrayList<Mwi.MessageCount>()
        // The observable emits its current value on subscribe, which is the first None in the
        // expected list.
        val disposable = BriaGraph.mwi.getTotalCountOfNewMessagesObservableWithInitialValue().subscribe { totals.add(it) }
        // The flag is lowercase "yes" here, yet the expected total still turns to Some.
        val alice = createAccount(EAccountType.Sip, "alice", EAccountSetting.VMNumber to "*97", EAccountSetting.MwiWaitingMsg to "yes")
        val bob = createAccount(EAccountType.Sip, "bob", EAccountSetting.VMNumber to "*97", EAccountSetting.NewVMCount to "2")
        createAccount(EAccountType.Sip, "carol", EAccountSetting.VMNumber to "*97", EAccountSetting.NewVMCount to "5")
        BriaGraph.accounts.updateAccount(bob, bob.data.getTransaction().set(EAccountSetting.NewVMCount, "4"))
        BriaGraph.accounts.deleteAccount(bob)
        BriaGraph.accounts.deleteAccount(alice)
        disposable.dispose()

        // Trace: None at subscribe; the flag gives Some; 2 gives Exactly(2), since Some adds no
        // number; 5 more gives 7; raising 2 to 4 gives 9; deleting that account gives 5; deleting
        // the flagged account leaves 5, and no new value appears.
        assertEquals(listOf(Mwi.MessageCount.None, Mwi.MessageCount.Some, Mwi.MessageCount.Exactly(2), Mwi.MessageCount.Exactly(7),
            Mwi.MessageCount.Exactly(9), Mwi.MessageCount.Exactly(5)), totals)
    }
}
