package com.lanvino.common.controller.collaboration.rx.impl

import android.content.Context
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.pb.VccsAccount
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.StackManagerSipPhoneProvider
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

/**
 * Builds the collaboration models from the app's settings and accounts: the user's own bridge is
 * [ESetting.VccsUrl], where the user logs in with the provisioning credentials. A join link to
 * any other bridge, or a user without credentials, joins as a guest.
 */
class ConferenceEntityManagerImpl(
    private val mContext: Context,
    private val mSettings: Settings,
    private val mAccounts: IAccounts,
    private val mSipAccountApi: SipAccountApi,
    private val mSipPhoneProvider: StackManagerSipPhoneProvider
) {
    private val userName: String
        get() = mSettings.getStr(ESetting.ProvisioningUsername).orEmpty()

    private val password: String
        get() = mSettings.getStr(ESetting.ProvisioningPassword).orEmpty()

    private val ownWebSocketUrl: String
        get() = mSettings.getStr(ESetting.VccsUrl).orEmpty()

    fun createConference(linkInfo: LinkInfo?): SimpleVccsConference {
        if (linkInfo == null) {
            // The user's own conference: its code is the one in the host link
            val hostLink = mSettings.getStr(ESetting.CollabHostConferenceLink).orEmpty()
            val code = SipVccsAccountApi.get(mSipPhoneProvider.sipPhone).crackVCCSURL(hostLink)?.outSubscriptionCode
            return SimpleVccsConference(code.orEmpty(), ownWebSocketUrl, false, null)
        }
        val webSocketUrl = linkInfo.crack.outWebSocketUrl
        val guest = webSocketUrl != ownWebSocketUrl || userName.isEmpty()
        val displayName = findPrimaryAccount()?.getStr(EAccountSetting.DisplayName).orEmpty().ifEmpty { userName }
        return SimpleVccsConference(linkInfo.crack.outSubscriptionCode, webSocketUrl, guest, if (guest) displayName else null)
    }

    fun createCollabAccount(conference: SimpleVccsConference): SimpleVccsAccount {
        val guest = conference.isGuestAccess
        return SimpleVccsAccount(conference.webSocketURL, if (guest) "" else userName, if (guest) "" else password, guest, !guest)
            .also { it.displayName = findPrimaryAccount()?.getStr(EAccountSetting.DisplayName) }
    }

    /** The settings of a login to the user's own bridge, or null without credentials. */
    fun createHostAccountSettings(): VccsAccount.VccsAccountSettings? =
        if (ownWebSocketUrl.isEmpty() || userName.isEmpty()) null
        else VccsAccount.VccsAccountSettings(ownWebSocketUrl, userName, password, userName, false)

    fun createSubscriptionRequest(
        accountId: Int, bridgeSip: String, subscriptionCode: String, pin: String, participantType: Int, locale: String
    ) = VccsConference.SubscribeParams(accountId, bridgeSip, subscriptionCode, pin, participantType, locale)

    /** Adds and enables the SIP account through which the bridge is called; null if it can't be made. */
    fun createDirectSipAccount(provisioning: VccsConference.DirectSIPProvisioning): Int? {
        val template = AccountTemplate(CollaborationController.COLLAB_ACCOUNT_NAME,
            mSettings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip))
        template.set(EAccountSetting.AccountName, CollaborationController.COLLAB_ACCOUNT_NAME)
        template.set(EAccountSetting.DisplayName, provisioning.displayName)
        template.set(EAccountSetting.UserName, provisioning.userName)
        template.set(EAccountSetting.Password, provisioning.password)
        template.set(EAccountSetting.Domain, provisioning.domain)
        val result = mAccounts.createTemporaryAccount(template)
        if (result.error != null) {
            Log.e(TAG, "createDirectSipAccount: ${result.error}")
            return null
        }
        mAccounts.enableAccount(result.account)
        return result.account?.id
    }

    fun removeSipAccount(accountId: Int) {
        mAccounts.getAccount(accountId)?.let { mAccounts.deleteAccount(it) }
    }

    fun findPrimaryAccount(): Account? = mAccounts.primaryAccount

    /** The user's own enabled XMPP account, for the conference chat outside guest mode. */
    val xmppChatAccount: Account?
        get() = mAccounts.accounts.firstOrNull { it.type == EAccountType.Xmpp && it.isEnabled && !it.isTemporary }

    companion object {
        private const val TAG = "ConferenceEntityManagerImpl"
    }
}
