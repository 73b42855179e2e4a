package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.util.Log
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import kotlinx.coroutines.launch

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

    enum class ImActionFlow {
        IM,
        SMS
    }

    enum class QuickAccessAction {
        Audio,
        Video,
        SMS
    }

    private fun calculateVideoButtonVisibility(): Boolean {
        return settings.getBool(ESetting.FeatureVideo)
    }

    private fun calculateImButtonVisibility(): Boolean {
        // These checks control visibility only; whether the buttons are enabled depends on active
        // accounts.
        return settings.getBool(ESetting.FeatureImps) || settings.getBool(ESetting.FeatureSms)
    }

    private fun hasImOrSms(): Boolean {
        return hasIm() || hasSms()
    }

    private fun hasIm(): Boolean {
        val activeIMAccounts =
            accounts.getAccounts(AccountsFilter.ACTIVE_IM)
        return activeIMAccounts.isNotEmpty()
    }

    private fun hasSipIm(sipBuddy: SipBuddy?): Boolean {
        sipBuddy ?: return false
        val activeIMAccounts =
            accounts.getAccounts(AccountsFilter.ACTIVE_SIP_IM)
        return activeIMAccounts.any { account ->
            sipBuddy.key.server == Server.tryCreateFromString(account.getStr(EAccountSetting.Domain))
        }
    }

    private fun hasSipImOrSms(sipBuddy: SipBuddy): Boolean {
        return hasSipIm(sipBuddy) || hasSms()
    }

    private fun hasSms(): Boolean {
        val activeAccounts =
            accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
        // Needs both the global SMS setting and at least one active SMS account.
        return settings.getBool(ESetting.Sms) && activeAccounts.isNotEmpty()
    }


    private fun hasAnyActiveSipAccounts(): Boolean {
        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isNotEmpty()
    }

    private fun hasAnyActiveVideoAccounts(): Boolean {
        // The global video setting overrides each account's video setting.
        if (!settings.getBool(ESetting.VideoEnabled)) return false

        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP).any { account ->
            account.getBool(EAccountSetting.VideoEnabled)
        }
    }

    private fun edit(contact: Contact) {
        val bundle = Bundle()
        bundle.putSerializable(
            "ContactEditPresenter.CONTACT_TYPE",
            ContactEditPresenter.ContactType.CONTACTS
        )
        bundle.putString("CONTACT_ID", contact.id)
        bundle.putString(
            ContactEditPresenter.KEY_SCREEN_ACTION,
            ContactEditPresenter.ACTION_EDIT
        )
        firePresenterEvent(Events.GO_TO_EDIT_SCREEN, bundle)
    }

    private fun sendSipBuddyIm(sipBuddy: SipBuddy) {
        // Sending needs a registered SIP account with IM presence whose domain matches the buddy's
        // server, so the chat button can be enabled and still end in the no-account message.
        val sipAccounts = accounts.accounts
            .filter { it.type == EAccountType.Sip }
            .filter { it.getBool(EAccountSetting.IsIMPresence) }.filter { account ->
                sipBuddy.key.server == Server.tryCreateFromString(account.getStr(EAccountSetting.Domain))
            }.filter { account ->
                account.state == ERegistrationState.Registered
            }

        if (sipAccounts.firstOrNull() != null) {
            val buddyKeys = ArrayList<String>()
            buddyKeys.add(sipBuddy.buddyKey)

            val bundle = Bundle()
            bundle.putInt(
                "CONVERSATION_TYPE",
                ChatType.SIP.typeId
            )
            bundle.putStringArrayList(
                "BUDDY_IDS",
                buddyKeys
            )

            // The flag is set only when a conversation already exists for this buddy.
            if (getConversation(sipBuddy.buddyKey) != null) {
                bundle.putBoolean(
                    "SELECT_KEY_CONVERSATION_ID",
                    true
                )
            }

            firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(
                Events.SHOW_INFO_LONG,
                getString(R.string.tNoAccountActive)
            )
            Log.i("ContactDisplayPresenter", "unable to send message, account is not registered")
        }
    }

    fun androidContactMap(
        contact: Contact,
        contactNameFormatter: ContactNameFormatter,
        allBuddies: Collection<SipBuddy>,
        contactId: String
    ): ViewModel {
        val name = contactNameFormatter.formatNameForDisplay(contact).toString()
        // If several buddies share this contact id, only the first is used.
        val buddy = allBuddies.firstOrNull { it.contact.id == contact.id }
        val isDomainVisible = settings.getBool(ESetting.ShowUriDomain)
        val phoneNumbers = contact.allPhoneNumbers.map {
            PhoneNumberHolder().apply {
                phoneNumber = it
                type = it.getSubTypeString(context)
                // number depends on the ShowUriDomain setting, but fullNumber always keeps the
                // complete number.
                number = it.getNumber(isDomainVisible)
                fullNumber = it.getNumber()
            }
        }
        val onlineStatusText = buddy?.presence?.status?.getString(context) ?: ""
        val hasPhoneNumbers = contact.allPhoneNumbers.isNotEmpty()
        // An empty id maps to -1, and every favorite call below uses that value; a non-empty id
        // that isn't numeric makes toInt throw NumberFormatException.
        val intId = if (contact.id.isEmpty()) -1 else contact.id.toInt()

        val isFavorite = favoritesApi.isContactFavoriteByCurrentOwner(intId)
        val favoriteIcon = if (isFavorite) {
            R.drawable.btn_favorite_selected
        } else {
            R.drawable.btn_favorite_unselected
        }
        // The confirmation message is fired only after addFavorite returns inside the coroutine,
        // while removal shows no message.
        val addFavoriteAction = {
            scope.launch {
                favoritesApi.addFavorite(intId, LdapDataType.ADDRESS_BOOK)
                firePresenterEvent(
                    Events.SHOW_INFO_LONG,
                    getString(R.string.tYourContactHasBeenAdded, name)
                )
            }
            Unit
        }

        val removeFavoriteAction = {
            favoritesApi.removeFavorite(intId)
            Unit
        }

        // The favorite state is read once when the model is built, so the toggle keeps doing the
        // same thing until the model is built again.
        val action: () -> Unit = if (isFavorite) {
            removeFavoriteAction
        } else {
            addFavoriteAction
        }

        val deleteAction = {
            deleteContact(contact.id)
        }

        val editAction = {
            edit(contact)
        }

        val callHistoryAction = {
            val bundle = Bundle()
            bundle.putString("CONTACT_ID", contact.id)
            bundle.putString("CONTACT_NAME", name)
            firePresenterEvent(Events.SHOW_CALL_HISTORY, bundle)
        }

        // Falls back from a non-empty company to the first email, then to an empty string.
        val supplementaryInfo = contact.company?.takeIf { it.isNotEmpty() }
            ?: contact.emails.firstOrNull()?.email
            ?: ""

        val showOnlineStatus = buddy?.presence != null
        // 0 stands for no presence icon.
        val onlineStatusIcon = buddy?.presence?.status?.iconResourceId ?: 0
        val isCallable = calculateCallButtonVisibility()
        val isCallEnabled = contact.allPhoneNumbers.isNotEmpty() && hasAnyActiveSipAccounts()

        val isVideoVisible = calculateVideoButtonVisibility()
        val isVideoCallable = contact.allPhoneNumbers.isNotEmpty() && hasAnyActiveVideoAccounts()

        val isChatVisible = calculateImButtonVisibility()
        // With a buddy, chat is enabled when a SIP IM account matches its server or when SMS is
        // available; without one, it needs SMS and at least one phone number.
        val isChatable = if (buddy != null) {
            hasSipImOrSms(buddy)
        } else {
            hasSms() && contact.allPhoneNumbers.isNotEmpty()
        }

        // Arguments follow the ViewModel constructor order
        return ViewModel(
            contactId,
            name,
            onlineStatusText,
            hasPhoneNumbers,
            favoriteIcon,
            action,
            false,
            {},
            true,
            editAction,
            true,
            deleteAction,
            contact.avatarObj,
            name,
            supplementaryInfo,
            showOnlineStatus,
            onlineStatusIcon,
            isCallable,
            isCallEnabled,
            {
                quickAccessCallOrVideo(QuickAccessAction.Audio, it)
            },
            isVideoVisible,
            isVideoCallable,
            {
                quickAccessCallOrVideo(QuickAccessAction.Video, it)
            },
            isChatVisible,
            isChatable,
            {
                // The IM path needs both the IM flow and a matched buddy; otherwise SMS is sent to
                // every phone number, including ones left out of the displayed list.
                if (calculateImActionFlow() == ImActionFlow.IM && buddy != null) {
                    sendSipBuddyIm(buddy)
                } else {
                    sendSms(phoneNumbers.map { it.phoneNumber })
                }
            },
            hasPhoneNumbers,
            callHistoryAction,
            phoneNumbers.filter { it.number.isNotEmpty() },
            contact.emails.mapNotNull { it.email }
                .filter { it.isNotEmpty() },
            false,
            "",
            {},
            false,
            "",
            {},
            false,
            {},
            false,
            {}
        )
    }

}
