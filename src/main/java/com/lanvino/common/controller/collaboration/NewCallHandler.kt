/*
 * Reacts to XMPP account info for a new collaboration call by choosing the account that will carry
 * the conference chat. It starts from the entity manager's existing chat account. In guest mode it
 * instead builds a temporary XMPP account from the event's display name, user, password, domain
 * and proxy, then creates and enables that account. Without an account it clears the controller's
 * chat info and publishes an empty Optional. Otherwise it schedules NewCallTimerTask with the
 * chosen account.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class NewCallHandler(private val controller: CollaborationController,
                              private val shouldUseGuestMode: Boolean) :
        (EventHolder<out VccsConference.XMPPAccountInfoEvent>) -> Unit
{

    override fun invoke(holder: EventHolder<out VccsConference.XMPPAccountInfoEvent>) {
        // Only the third component of the holder, the account info event, is used.
        val (_, _, info) = holder
        // The !! throws if mEntityManager is null, so the entity manager must exist before this
        // handler runs.
        var xmppChatAccount: Account? = controller.mEntityManager!!.xmppChatAccount

        if (shouldUseGuestMode) {
            val newAccount = AccountTemplate("Direct VCCS",
                    controller.mSettingsC.accountTemplatesProvider.getGenericTemplate(EAccountType.Xmpp))
            newAccount.set(EAccountSetting.AccountName, "Collab XMPP")
            newAccount.set(EAccountSetting.DisplayName, info.displayName)
            // Only the user part of the event's user name is stored, as returned by
            // SipAddressUtils.getUser.
            newAccount.set(EAccountSetting.UserName, SipAddressUtils.getUser(info.userName))
            newAccount.set(EAccountSetting.Password, info.password)
            newAccount.set(EAccountSetting.Domain, info.domain)
            newAccount.set(EAccountSetting.OutProxy, info.proxy)

            val result = controller.mAccountsC.createTemporaryAccount(newAccount)

            // If creation reports an error, the existing chat account (possibly null) stays in
            // use.
            if (result.error == null) {
                xmppChatAccount = result.account
                controller.mAccountsC.enableAccount(xmppChatAccount)
            }
        }

        if (xmppChatAccount == null) {
            controller.conferenceChatInfo = null
            controller.mCollabXmppChatInfoSubject.onNext(Optional.missing())
            Log.w("CollaborationController", "No valid XMPP account for chat")
        } else {
            // Give the chat account time to come up before starting the chat
            Schedulers.computation().scheduleDirect(NewCallTimerTask(info, controller, xmppChatAccount), 1500, TimeUnit.MILLISECONDS)
        }
    }
}
