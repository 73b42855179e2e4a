/*
 * Exercises the predefined AccountsFilter values through getAccounts, getAccount and
 * primaryAccount on a controller that holds only temporary accounts. The add helper builds each
 * account with its user name, the domain example.com and any extra settings, so accounts differ
 * only in type, user and flags. The second test checks that a duplicate identifier is refused with
 * an error string, and that temporary accounts never reach a new controller on the same context.
 */
package com.lanvino.common.controller.accounts.core.filters

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountsFilterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test starts with its own controller.
     */
    private val accounts = AccountsController(context)

    private fun add(type: EAccountType, user: String, vararg settings: Pair<EAccountSetting, String>): Account {
        val template = AccountTemplate(user, type)
        template.set(EAccountSetting.UserName, user)
        template.set(EAccountSetting.Domain, "example.com")
        settings.forEach { (key, value) -> template.set(key, value) }
        // Temporary accounts live only in this controller, as the check through a fresh controller
        // below relies on.
        return accounts.createTemporaryAccount(template).account!!
    }

    @Test
    fun activeMeansEnabledAndUserAtDomainTakesAnyState() {
        // Accounts created without this pair, like the first one, stay disabled.
        val on = EAccountSetting.Enabled to "true"
        val disabledSip = add(EAccountType.Sip, "ann")
        val sip = add(EAccountType.Sip, "bob", on, EAccountSetting.IsIMPresence to "true")
        val smsApi = add(EAccountType.SmsApi, "cat", on, EAccountSetting.IsSMS to "true")
        val xmpp = add(EAccountType.Xmpp, "dan", on)

        // The account without Enabled is left out, so the one enabled SIP account is the only
        // match.
        assertEquals(listOf(sip), accounts.getAccounts(AccountsFilter.ACTIVE_SIP))
        // With one active SIP account, that account is the primary one.
        assertEquals(sip, accounts.primaryAccount)
        // ACTIVE_IM takes the enabled SIP account that has IsIMPresence and the enabled XMPP
        // account, in creation order; the SMS API account is left out.
        assertEquals(listOf(sip, xmpp), accounts.getAccounts(AccountsFilter.ACTIVE_IM))
        // Only the enabled account with IsSMS set matches.
        assertEquals(listOf(smsApi), accounts.getAccounts(AccountsFilter.ACTIVE_SMS))
        // The user-at-domain filter ignores case in both user and domain, and it also finds the
        // disabled account.
        assertEquals(disabledSip, accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN("Ann@Example.com", EAccountType.Sip)))
        // The type is part of the match, so the XMPP user at the same domain gives null when Sip
        // is asked for.
        assertEquals(null, accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN("dan@example.com", EAccountType.Sip)))
        // DOMAIN ignores case and enabled state, so all four accounts match.
        assertEquals(4, accounts.getAccounts(AccountsFilter.DOMAIN("EXAMPLE.COM")).size)
    }

    @Test
    fun aSecondAccountWithTheSameIdentifierIsRefusedAndTemporaryOnesAreNotKept() {
        add(EAccountType.Xmpp, "eve")
        // Same type, user name and domain as the account above, so the identifier clashes even
        // though the template name differs.
        val again = accounts.createTemporaryAccount(AccountTemplate("again", EAccountType.Xmpp).apply {
            set(EAccountSetting.UserName, "eve")
            set(EAccountSetting.Domain, "example.com")
        })

        assertEquals(null, again.account)
        // On refusal the result has a null account and an error that names the clashing
        // identifier.
        assertEquals("Account XMPP|eve|example.com already exists", again.error)
        // A fresh controller sees nothing, so neither temporary account was stored.
        assertEquals(emptyList<Account>(), AccountsController(context).accounts)
    }
}
