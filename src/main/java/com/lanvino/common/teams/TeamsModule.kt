package com.lanvino.common.teams

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.EAccountSetting

/** The user's team: the buddies on the roster of a Hardwired account. */
class TeamsModule(private val accounts: IAccounts) {
    fun isBuddyFromTeam(buddy: XmppBuddy): Boolean =
        accounts.getAccount(buddy.accountIdentifier)?.getBool(EAccountSetting.Hardwired) == true
}
