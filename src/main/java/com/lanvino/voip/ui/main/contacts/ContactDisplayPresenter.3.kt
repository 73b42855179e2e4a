package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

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

    enum class QuickAccessAction {
        Audio,
        Video,
        SMS
    }

    companion object {
        private const val LOG_TAG = "ContactDisplayPresenter"
        /**
         * Distinct request codes let the permission result tell a BroadWorks add apart from an
         * LDAP add.
         */
        private const val PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_BW = 141
        private const val PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_LDAP = 147
        private const val ARG = "Argument"
    }

    private fun sendToJabber(jabberId: String) {
        val accounts = accounts.accounts
        val extData: Bundle

        val xmppAccounts = accounts
                .filter { it.getType() == EAccountType.Xmpp }
        val activeXmppAccounts =
                xmppAccounts.filter { it.getState() == ERegistrationState.Registered }
        // Only a registered XMPP account can send. When several are registered, the first in
        // account order is used.
        val activeXmpp = activeXmppAccounts.firstOrNull() // take first xmpp account

        if (activeXmpp != null) {
            val ownBuddyId = activeXmpp.getUserAtDomain()

            val buddyId = BuddyKeyUtils.getNewBuddyKey(
                    EAccountType.Xmpp,
                    ownBuddyId,
                    jabberId)

            val buddyIds = arrayListOf(buddyId)
            extData = Bundle()
            extData.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
            extData.putStringArrayList("BUDDY_IDS", buddyIds)

            // The flag is set only when a conversation with this buddy already exists. Otherwise
            // only the type and buddy ids are passed.
            val conversationData = getConversation(buddyId)
            conversationData?.let {
                extData.putBoolean("SELECT_KEY_CONVERSATION_ID", true)
            }

            firePresenterEvent(Events.SHOW_IM_CONVERSATION, extData)
        } else {
            // With no registered XMPP account, the user sees a long message instead of a
            // conversation.
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.i(LOG_TAG, "unable to send message, account is not registered")
        }
    }

    private fun edit(contact: LdapDirectoryDataItem) {
        val extData = Bundle()
        extData.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.LDAP)
        extData.putString("CONTACT_ID", contact.uniqueIdentifier())
        extData.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)

        firePresenterEvent(Events.GO_TO_EDIT_SCREEN, extData)
    }

    private fun loadBroadworksContact(contactId: String): Flowable<ViewModel> {
        // LATEST keeps only the newest formatter when the mapping falls behind. The lookup then
        // runs on the computation scheduler, not the caller's thread.
        return commonNameFormatterHolder.commonNameFormatter.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
                .map { commonNameFormatter ->
                    // map contact if present, handle fail, otherwise
                    val bwContact = broadWorksModule!!.getBWContactByUniqueIdentifier(contactId)
                    val phoneNumbers: List<String>

                    // broadWorksModule must be non-null here, or the map throws and the stream
                    // ends with an error.
                    if (bwContact == null) {
                        Log.i(LOG_TAG, "Broadworks contact not found for $contactId")
                        activeViewModel = ViewModel.empty
                        firePresenterEvent(Events.GO_UP)
                        // Returns from the map lambda only, emitting the empty model.
                        return@map activeViewModel
                    } else {
                        // add contact phone numbers to the flat list of all numbers to search by
                        val phonesFromBroadworksContact = getPhonesFromBroadworksContact(bwContact)
                        phoneNumbers = phonesFromBroadworksContact.map { it.number }
                        // History is looked up by the contact's numbers only, so a contact with no
                        // phones gets no matching history.
                        loadCallHistoryForContactNumbers(phoneNumbers)
                        broadworksContactMap(bwContact, commonNameFormatter, contactId)
                    }
                }
    }

    @VisibleForTesting
    fun broadworksContactMap(
            broadworksContact: BroadworksContact,
            commonNameFormatter: CommonNameFormatter,
            contactId: String): ViewModel {
        // The formatted name is used as contactName, as contactDisplayName and as the callee's
        // unique name in callAction.
        return commonNameFormatter.formatNameForDisplay(
                broadworksContact.firstName,
                broadworksContact.lastName)
                .toString()
                .run {
                    // Call, video and IM buttons are enabled only when the contact has at least
                    // one phone and a matching account or SMS is available. The email list drops
                    // an empty address, so an empty email gives an empty list.
                    ViewModel(
                            contactId = contactId,
                            contactName = this,
                            lastSeen = "",
                            showLastSeen = false,
                            profileStatus = 0,
                            { },
                            true,
                            { addToNativeAddressBook(broadworksContact) },
                            false,
                            { },
                            false,
                            { },
                            contactAvatar = Avatar.None,
                            contactDisplayName = this,
                            email = broadworksContact.email,
                            showGroupButton = false,
                            groupImAllowed = 0,
                            showCallButton = calculateCallButtonVisibility(),
                            callButtonEnabled = getPhonesFromBroadworksContact(broadworksContact).isNotEmpty() &&
                                    hasAnyActiveSipAccounts(),
                            callOnClick = { quickAccessCallOrVideo(QuickAccessAction.Audio, it) },
                            showVideoButton = calculateVideoButtonVisibility(),
                            videoButtonEnabled = getPhonesFromBroadworksContact(broadworksContact).isNotEmpty() &&
                                    hasAnyActiveVideoAccounts(),
                            videoCallOnClick = { quickAccessCallOrVideo(QuickAccessAction.Video, it) },
                            showImButton = calculateImButtonVisibility(),
                            imButtonEnabled = hasSms() && getPhonesFromBroadworksContact(broadworksContact).isNotEmpty(),
                            imClick = {
                                val imPhones = getPhonesFromBroadworksContact(broadworksContact)
                                val imNumbers = imPhones.map { it.phoneNumber }
                                sendSms(imNumbers)
                            },
                            showPhones = getPhonesFromBroadworksContact(broadworksContact).isNotEmpty(),
                            callAction = {
                                // do only for mobile
                                val resultFragmentTag = if (Build.MODEL.isTablet()) BaseCallFragment.MAIN_TAG else this@ContactDisplayPresenter.javaClass.simpleName
                                // Set callee name as uniqueName, so when active call will be
                                // established again in the dialer, his name will be visible properly.
                                val phoneNumberHolders = getPhonesFromBroadworksContact(broadworksContact)
                                val callRequest = CallRequest(MExtensionsForObservers.asObservable(this@ContactDisplayPresenter), resultFragmentTag)
                                callRequest.callConfig.contactEmail = broadworksContact.uniqueIdentifier()
                                callRequest.callConfig.callDisplayInfo.calleeUniqueName(this)

                                // This condition is satisfied when the user clicks on some phone
                                // from the detail contact card.
                                if (phoneNumberHolders.size == 1) {
                                    // One phone means one number was picked, so the call starts on
                                    // it directly.
                                    val phone = phoneNumberHolders[0].phoneNumber
                                    callRequest.callConfig.callDisplayInfo.calleePhoneNumber(phone)
                                    startCall(phone, callRequest)
                                } else { // This condition is satisfied when the user clicks on a call button from the detail contact card
                                    val dialerPresenter: DialerFragmentPresenter? = mLazy.presentersFactory.tryToGetDialerPresenter()
                                    // After long click on phone button in dialer field -> call - immediately start this call without
                                    // proposing numbers again
                                    if (dialerPresenter != null && dialerPresenter.isDialerDialingNumber) {
                                        // A number already being dialed in the dialer wins over
                                        // the contact's phones.
                                        startCall(dialerPresenter.typeToCallAll, callRequest)
                                    } else {
                                        // Transfer clickable list of phones
                                        val extData = Bundle()
                                        // With several phones, or none, the user picks from the
                                        // list. The call request travels in the same bundle under
                                        // ARG.
                                        extData.putSerializable(ContactDisplayFragment.CONTACT_PHONE_DATA, ArrayList(phoneNumberHolders))
                                        extData.putSerializable(ContactDisplayPresenter.ARG, callRequest.processExtData(extData))
                                        firePresenterEvent(Events.PHONE_SELECT, extData)
                                    }
                                }

                            },
                            phones = getPhonesFromBroadworksContact(broadworksContact),
                            emails = listOf(broadworksContact.email).filter { it.isNotEmpty() },
                            showMatchedCallDetail = false,
                            matchedCallDetail = "",
                            onCallMatchNumber = { },
                            showCallHistory = false,
                            "",
                            openUrlAction = { },
                            showStartDm = false,
                            sendDm = {},
                            false,
                            onReturnAction = {}
                    )
                }
    }

    private fun addToNativeAddressBook(ldapContactDataObject: LdapDirectoryDataItem) {
        Log.i(LOG_TAG, "Append LDAP contact to native handler")
        // Sized for the three entries put below.
        val extData = Bundle(3)
        extData.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        extData.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.LDAP)
        extData.putString("CONTACT_ID", ldapContactDataObject.uniqueIdentifier())
        // The edit screen opens only once WRITE_CONTACTS is granted. A denial does nothing.
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.WRITE_CONTACTS,
                doOnPermissionGranted = { firePresenterEvent(Events.GO_TO_EDIT_SCREEN, extData) },
                doOnPermissionDenied = { },
                requestCode = PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_LDAP,
                explanationText = getString(R.string.tPermissionEditContactWriteExpl))
    }

    private fun addToNativeAddressBook(broadworksContact: BroadworksContact) {
        val extData = Bundle(3)
        extData.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        extData.putSerializable("ContactEditPresenter.CONTACT_TYPE",
                ContactEditPresenter.ContactType.BROADWORKS)
        extData.putString("CONTACT_ID", broadworksContact.uniqueIdentifier())

        // The edit screen opens only once WRITE_CONTACTS is granted. A denial does nothing and the
        // display stays as it is.
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.WRITE_CONTACTS,
                doOnPermissionGranted = { firePresenterEvent(Events.GO_TO_EDIT_SCREEN, extData) },
                doOnPermissionDenied = { },
                requestCode = PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_BW,
                explanationText = getString(R.string.tPermissionEditContactWriteExpl))
    }

    private fun loadAndroidContact(contactId: String): Flowable<ViewModel> {
        // Change notifications are debounced by 200 ms so a burst of edits triggers one reload.
        // startWith emits a first signal at once, since combineLatest emits nothing until every
        // source has emitted at least once.
        val contactChangeWithWindow = androidContactsChangeNotifier.flowable
                .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith(GenericSignal)

        // The change signal and the favorites list are only triggers and are ignored in the map;
        // each emission from any source re-reads the contact by id.
        return combineLatest(
                contactChangeWithWindow,
                contactNameFormatterHolder.flowable,
                sipBuddies.buddiesFlowable,
                favoritesApi.trackCurrentFavorites())
                .observeOn(Schedulers.computation())
                .map { (_, contactNameFormatter, allBuddies, _) ->
                    val contact = getContactById(contactId)
                    Log.d(LOG_TAG, "onNext: contact name: ${contact?.displayName}")

                    // When the contact is gone, the screen is told to go up and an empty model is
                    // still emitted, so the stream keeps running.
                    if (contact == null) { // contact not found
                        Log.i(LOG_TAG, "Android contact not found for $contactId")
                        activeViewModel = ViewModel.empty
                        firePresenterEvent(Events.GO_UP)
                        ViewModel.empty
                    } else {
                        val phoneNumbers = contact.allPhoneNumbers.map { it.number }
                        loadCallHistoryForContactNumbers(phoneNumbers)
                        androidContactMap(contact, contactNameFormatter, allBuddies, contactId)
                    }
                }
    }

}
