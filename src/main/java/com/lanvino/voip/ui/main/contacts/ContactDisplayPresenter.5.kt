package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import androidx.annotation.StringRes
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.PhoneNumberActionsUtils
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Validator
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import java.util.Locale

class ContactDisplayPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        SHOW_INFO_SHORT,
        SHOW_INFO_LONG,
        PHONE_SELECT,
        SHOW_IM_CONVERSATION,
        SHOW_DIALER,
        GO_TO_EDIT_SCREEN,
        GO_UP,
        CALL_ENDED,
        ABORT_SCREEN,
        OPEN_URL,
        SHOW_CALL_HISTORY,
        SCROLL_UP
    }

    private fun getConversation(buddyKey: String): ImConversationData? = getImData().getConversationByParticipants(Participant(buddyKey).key)
    private fun sendXmppBuddyIm(xmppBuddy: XmppBuddy) {
        // A buddy whose account is gone cannot open a conversation.
        if (getAccounts().getAccount(xmppBuddy.key.getAccountIdentifier()) == null) {
            firePresenterEvent(Events.SHOW_INFO_LONG, R.string.tNoAccountActive)
            return
        }
        val bundle = Bundle()

        bundle.putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(xmppBuddy)))
        bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        // The flag is set only when a conversation with this buddy already exists.
        if (getConversation(BuddyKeyUtils.getNewBuddyKey(xmppBuddy)) != null) {
            bundle.putBoolean("SELECT_KEY_CONVERSATION_ID", true)
        }

        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    private fun deleteContact(contactId: String) {
        offloadLightWork {
            if (getContactManager().removeContact(contactId)) {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
            } else {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))
            }
        }
    }

    fun phoneSelectFlow(phone: ContactDisplayPresenter.PhoneNumberHolder, contactDisplayName: String, contactId: String) {
        // The contact id is matched against XMPP buddy keys. Contacts with no matching buddy take
        // the generic path.
        val xmppBuddy = getXmppBuddies().getAllBuddies().find { it.buddyKey == contactId }
        if (xmppBuddy != null) {
            // -999 is the softphone subtype
            if (getTeams().isBuddyFromTeam(xmppBuddy) && -999 == phone.phoneNumber.subType) {
                softphoneSelectedHardwairedSpecific(xmppBuddy, phone.number)
            } else {
                phoneSelectedXmpp(xmppBuddy, phone.phoneNumber)
            }
        } else {
            phoneSelectedGeneric(phone, contactDisplayName)
        }
    }

    private fun getPhonesFromBroadworksContact(bwContactData: BroadworksContact): List<PhoneNumberHolder> {
        fun create(subType: Int, number: String?, @StringRes label: Int): PhoneNumberHolder {
            return PhoneNumberHolder().apply {
                this.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number.orEmpty())
                this.type = context.getString(label)
                this.number = PhoneNumber.getNumber(number.orEmpty(), getSettings().getBool(ESetting.ShowUriDomain))
                this.fullNumber = number.orEmpty()
            }
        }

        // List order is display order. Null fields become empty strings, and entries whose display
        // number is empty are dropped.
        return listOf(
            create(-999, bwContactData.extension, R.string.tPhoneTypeSoftphone),
            create(3, bwContactData.number, R.string.tPhoneTypeWork),
            create(2, bwContactData.mobileNumber, R.string.tPhoneTypeMobile)
        ).filter { it.number.isNotEmpty() }
    }

    private fun getPhonesFromLdapContact(ldapContactDataObject: LdapDirectoryDataItem): List<PhoneNumberHolder> {
        fun create(subType: Int, number: String?, @StringRes label: Int): PhoneNumberHolder {
            return PhoneNumberHolder().apply {
                this.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number.orEmpty())
                this.type = context.getString(label)
                this.number = PhoneNumber.getNumber(number.orEmpty(), getSettings().getBool(ESetting.ShowUriDomain))
                this.fullNumber = number.orEmpty()
            }
        }

        // Business and office numbers both map to subtype 3, so a contact can show two Work
        // entries.
        return listOf(
            create(2, ldapContactDataObject.mobile, R.string.tPhoneTypeMobile),
            create(1, ldapContactDataObject.homePhoneNumber, R.string.tHome),
            create(3, ldapContactDataObject.businessPhoneNumber, R.string.tPhoneTypeWork),
            create(5, ldapContactDataObject.fax, R.string.tHomeFax),
            create(6, ldapContactDataObject.pager, R.string.tPager),
            create(3, ldapContactDataObject.officePhoneNumber, R.string.tPhoneTypeWork),
            create(-999, ldapContactDataObject.softphone, R.string.tPhoneTypeSoftphone)
        ).filter { it.number.isNotEmpty() }
    }

    private fun getPhonesItemFromVcard(vCard: VCard): List<PhoneNumberHolder> {
        fun create(subType: Int, number: String?, @StringRes label: Int, preferred: Boolean = false): PhoneNumberHolder {
            var typeStr = context.getString(label)

            if (preferred) {
                // The label is stripped of colons, trimmed and lowercased, so a label such as
                // "Preferred:" gives "Mobile (preferred)". An empty result adds no suffix.
                val preferred = context.getString(R.string.tPreferred).replace(":", "").trim().lowercase(Locale.ROOT)
                if (preferred.isNotEmpty()) {
                    typeStr = "$typeStr ($preferred)"
                }
            }

            return PhoneNumberHolder().apply {
                this.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number.orEmpty())
                this.type = typeStr
                // vCard numbers always keep the URI domain, unlike the other sources, which follow
                // ShowUriDomain.
                this.number = PhoneNumber.getNumber(number.orEmpty(), true)
                this.fullNumber = number.orEmpty()
                this.preferred = preferred
            }
        }

        val list = ArrayList<PhoneNumberHolder>()
        // Every vCard number gets subtype 3. Only the label comes from the first type, and it
        // falls back to Cell when the number has no type.
        vCard.phoneList.forEach { (number, types, preferred) ->
            (types.firstOrNull() ?: VCardPhoneNumber.Type.Cell).let { type ->
                list += create(3, number, type.stringRes, preferred)
            }
        }
        val softphone = vCard.softphone
        if (softphone.isNotEmpty()) {
            list += create(-999, softphone, R.string.tPhoneTypeSoftphone)
        }
        return list
    }

    fun phoneSelectedGeneric(phone: ContactDisplayPresenter.PhoneNumberHolder, contactDisplayName: String) {
        val phoneNumber = phone.phoneNumber
        val bestAccount = PhoneNumberActionsUtils.getBestAccount(phoneNumber.number)
        // This does not return. The SMS check and the registration check below decide whether the
        // flow stops.
        if (bestAccount == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
        }
        if (phoneNumber.mainType == PhoneNumber.MainType.PHONE_NUMBER && phoneNumber.isCustom) {
            if (phoneNumber.subtypeLabel == getString(R.string.tSMS)) {
                // A custom SMS-labelled number needs a best account with IsSMS and the global Sms
                // setting. Otherwise the flow stops.
                if (bestAccount == null || !bestAccount.getBool(EAccountSetting.IsSMS) || !getSettings().getBool(ESetting.Sms)) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
                    return
                }
            }
        }
        // When native dialer fallback is off, a missing or unregistered best account stops the
        // flow here and the user stays on the contact screen. When fallback is on, the call
        // decision runs even with a null account.
        if (!getSettings().getBool(ESetting.FeatureNativeDialerFallback) && (bestAccount == null || bestAccount.state != ERegistrationState.Registered)) {
            // we have to stay in contacts screen
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount))
        } else {
            val callDecisionResult = callDecisionHandler(bestAccount, phoneNumber, contactDisplayName)

            when (callDecisionResult) {
                // The call was already placed inside callDecisionHandler.
                AutoCallOrPrompt.CALL_RESULT_AUTO_CALL -> { // nothing to do here
                }
                AutoCallOrPrompt.CALL_RESULT_CONFIRM -> {
                    Bundle(1).apply {
                        putString("KEY_DIAL_NUMBER", phoneNumber.number)
                        firePresenterEvent(Events.SHOW_DIALER, this)
                    }
                }
                AutoCallOrPrompt.CALL_RESULT_PROMPT -> {
                    Bundle(5).apply {
                        // -1 is sent when no best account was found.
                        putInt("KEY_SELECTED_ACCOUNT", bestAccount?.id ?: -1)
                        putString("KEY_CONTACT_NAME", contactDisplayName)
                        putParcelableArrayList("KEY_PHONE_NUMBER", arrayListOf(phoneNumber))
                        putString("SOURCE_PATH", "contacts")
                        firePresenterEvent(Events.PHONE_SELECT, this)
                    }
                }
                AutoCallOrPrompt.CALL_RESULT_ERROR -> {
                    // lastError may be null, in which case the info event carries no description.
                    firePresenterEvent(Events.SHOW_INFO_LONG, getPhoneCtrl().lastError?.description)
                }
            }
        }
    }

    private fun callDecisionHandler(
        account: Account?,
        phoneNumber: PhoneNumber,
        displayName: String?
    ): AutoCallOrPrompt {
        var number = phoneNumber.number
        // Softphone numbers (subtype -999) and SIP addresses are dialed verbatim. Only ordinary
        // phone numbers are sanitized.
        if (phoneNumber.subType != -999 && phoneNumber.mainType != PhoneNumber.MainType.SIP_ADDRESS) {
            number = Validator.getSanitizedPhoneNumber(number)
        }

        val singleTouch = getSettings().getBool(ESetting.SingleTouchtoCall)
        val prefixCalling = getSettings().getBool(ESetting.FeatureCustomPrefixCalling) && getSettings().getBool(ESetting.CustomPrefixCallingEnabled)
        val transferHidden = BriaGraph.guiVisibilityStore.getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden
        // A warm transfer is assumed only when exactly one call is active on this same account,
        // the phone is in a call, and transfer is both visible and enabled. The prompt then lets
        // the user choose what to do with the new number.
        val warmTransferRequested = getPhoneCtrl().callCount == 1 &&
                getPhoneCtrl().phoneState == IPhoneCtrlEvents.EPhoneState.eInCall &&
                !transferHidden &&
                getPhoneCtrl().callListCopy[0].account == account && !getSettings().getBool(ESetting.DisableCallTransfer)
        val isSmsAccount = account != null && account.getBool(EAccountSetting.IsSMS) && getSettings().getBool(ESetting.Sms)
        // Any SmsApi account flagged for SMS forces the prompt, even when the chosen account
        // itself is not an SMS account.
        val hasSmsApiAccount = getAccounts().getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }.any()
        val atLeastOneSmsAccount = isSmsAccount || hasSmsApiAccount
        // True when there is no account, or when exactly one active SIP account exists. With two
        // or more, the user is prompted to pick one.
        val atLastOneSipAccount = account == null || getAccounts().getAccounts(AccountsFilter.ACTIVE_SIP).size == 1
        val shouldBeDisplayedChooser =
            account != null && getCanUseVideoWithAccount().invoke(account) && account.getBool(
                EAccountSetting.AlwaysOfferVideo
            )

        val shouldOfferPhoneChooser =
            account != null && getCanUseVideoWithAccount().invoke(account) && !account.getBool(
                EAccountSetting.AlwaysOfferVideo
            )

        val confirmDialing: Boolean = getSettings().getBool(ESetting.FeatureConfirmDialing)

        // Order matters. Any prompt condition wins over auto-calling. A video auto-call happens
        // only when AlwaysOfferVideo is set. If video is usable but not always offered, the user
        // gets the chooser. A plain call or a confirm step happens only when nothing above
        // matched.
        return when {
            !singleTouch || prefixCalling || warmTransferRequested || atLeastOneSmsAccount -> AutoCallOrPrompt.CALL_RESULT_PROMPT
            shouldBeDisplayedChooser -> {
                val result = getPhoneCtrl().callVideo(number, account, displayName, "contacts")
                if (result) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL else AutoCallOrPrompt.CALL_RESULT_ERROR
            }
            shouldOfferPhoneChooser -> AutoCallOrPrompt.CALL_RESULT_PROMPT
            !atLastOneSipAccount -> AutoCallOrPrompt.CALL_RESULT_PROMPT
            else -> if (confirmDialing) {
                AutoCallOrPrompt.CALL_RESULT_CONFIRM
            } else {
                val result = getPhoneCtrl().call(number, account, displayName, CallData.ECallType.Generic, "contacts")
                if (result) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL else AutoCallOrPrompt.CALL_RESULT_ERROR
            }
        }
    }

    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL,
        CALL_RESULT_ERROR,
        CALL_RESULT_PROMPT,
        CALL_RESULT_CONFIRM
    }

    companion object
}
