/*
 * Checks that one AccountsController reports create, update and delete to an attached
 * IAccountsStateObserver in call order, and that each change is stored. Fresh controllers built on
 * the same context see the updated display name and, at the end, no accounts. An AccountsFlowable
 * wraps the same controller, and its stateFlow is expected to hold 3 after the three changes.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsFlowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountsControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun addUpdateAndRemoveAreToldToStateObservers() {
        val accounts = AccountsController(context)
        val flowable = AccountsFlowable(accounts)
        val told = ArrayList<String>()
        val observer = object : IAccountsStateObserver {
            override fun onAccountAdded(account: Account) { told.add("added ${account.identifier}") }
            override fun onAccountUpdated(account: Account, changedSettings: Set<EAccountSetting>) { told.add("updated $changedSettings") }
            override fun onAccountRemoved(account: Account) { told.add("removed ${account.identifier}") }
        }
        // Attached before the account is created, so the add is recorded as well as the later
        // update and removal.
        accounts.attachStateObserver(observer)

        val template = AccountTemplate("Alice", EAccountType.Sip)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        // The identifier the assertions expect joins type, user name and domain with bars, for
        // example SIP|alice|example.com.
        val account = accounts.createAccount(template).account!!
        // The transaction changes only DisplayName, so the observer gets a one-element set that
        // prints as [DisplayName].
        accounts.updateAccount(account, account.data.getTransaction().set(EAccountSetting.DisplayName, "Alice A"))

        // A second controller on the same context finds the new display name, which shows the
        // update was saved rather than held only by the first instance.
        assertEquals("Alice A", AccountsController(context).getAccount("SIP|alice|example.com")!!.getStr(EAccountSetting.DisplayName))
        accounts.deleteAccount(account)

        assertEquals(listOf("added SIP|alice|example.com", "updated [DisplayName]", "removed SIP|alice|example.com"), told)
        assertEquals(3L, flowable.stateFlow.value)
        // A fresh controller again, so the deletion is checked in storage rather than in the first
        // instance.
        assertTrue(AccountsController(context).accounts.isEmpty())
    }
}
