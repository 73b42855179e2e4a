package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.annotation.DrawableRes
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.contacts.buddy.PhoneNumberActionsUtils
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Turns contact-screen actions (call, video, SMS, phone pick) into calls on the phone controller
 * or into presenter events that the screen handles.
 */
class ContactDisplayPresenter : AbstractPresenter() {
    companion object {
        private const val TAG = "ContactDisplayPresenter"
        /**
         * Tags every call and phone-picker bundle started from this screen with its origin.
         */
        const val SOURCE_PATH = "contacts"
    }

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
        SCROLL_UP,
    }

    enum class QuickAccessAction {
        Audio,
        Video,
        SMS
    }

    enum class CallType {
        AudioCall,
        PrefixCall,
        VideoCall
    }

    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL,
        CALL_RESULT_ERROR,
        CALL_RESULT_PROMPT,
        CALL_RESULT_CONFIRM
    }

    /**
     * One row in the contact's phone list. fullNumber is what the single-number quick-access path
     * reads the domain from, while number is what gets dialled.
     */
    class PhoneNumberHolder {
        var fullNumber: String = ""
        var number: String = ""
        var type: String = ""

        var isPreferred: Boolean = false

        lateinit var phoneNumber: PhoneNumber
    }

    class ViewModel(
        val contactId: String,
        private val toolbarTitle: String,
        private val toolbarDesc: String,
        private val toggleFavoriteVisible: Boolean,
        @DrawableRes private val toggleFavoriteIcon: Int,
        private val toggleFavoriteAction: () -> Unit,
        private val addToNativeAddressBookVisible: Boolean,
        private val addToNativeAddressBookAction: () -> Unit,
        private val editVisible: Boolean,
        private val editAction: () -> Unit,
        private val deleteVisible: Boolean,
        private val deleteAction: () -> Unit,
        private val avatar: Avatar,
        val displayName: String,
        private val displayNameDesc: String,
        private val presenceVisible: Boolean,
        @DrawableRes private val presenceIcon: Int,
        private val callButtonVisible: Boolean,
        private val callButtonEnabled: Boolean,
        private val callAction: (viewModel: ViewModel) -> Unit,
        private val videoButtonVisible: Boolean,
        private val videoButtonEnabled: Boolean,
        private val videoAction: (viewModel: ViewModel) -> Unit,
        private val imButtonVisible: Boolean,
        private val imButtonEnabled: Boolean,
        private val imAction: () -> Unit,
        private val historyButtonEnabled: Boolean,
        private val historyAction: () -> Unit,
        val phones: List<PhoneNumberHolder>,
        private val emailAddresses: List<String>,
        private val conferenceVisible: Boolean,
        private val conferenceLink: String,
        private val conferenceAction: (String) -> Unit,
        private val webUrlVisible: Boolean,
        private val webUrlLink: String,
        private val webAction: (String) -> Unit,
        private val pttVisible: Boolean,
        private val pttAction: () -> Unit,
        private val requestAuthVisible: Boolean,
        private val requestAuthAction: () -> Unit
    ) {
        companion object {
            /**
             * Placeholder with every control hidden or disabled and every action a no-op, for use
             * before a real contact is bound.
             */
            val empty = ViewModel(
                contactId = "",
                toolbarTitle = "",
                toolbarDesc = "",
                toggleFavoriteVisible = false,
                toggleFavoriteIcon = 0,
                toggleFavoriteAction = {},
                addToNativeAddressBookVisible = false,
                addToNativeAddressBookAction = {},
                editVisible = false,
                editAction = {},
                deleteVisible = false,
                deleteAction = {},
                avatar = Avatar.None,
                displayName = "",
                displayNameDesc = "",
                presenceVisible = false,
                presenceIcon = 0,
                callButtonVisible = false,
                callButtonEnabled = false,
                callAction = {},
                videoButtonVisible = false,
                videoButtonEnabled = false,
                videoAction = {},
                imButtonVisible = false,
                imButtonEnabled = false,
                imAction = {},
                historyButtonEnabled = false,
                historyAction = {},
                phones = listOf(),
                emailAddresses = listOf(),
                conferenceVisible = false,
                conferenceLink = "",
                conferenceAction = {},
                webUrlVisible = false,
                webUrlLink = "",
                webAction = {},
                pttVisible = false,
                pttAction = {},
                requestAuthVisible = false,
                requestAuthAction = {}
            )
        }
    }

    enum class ContactKind {
        AndroidContact,
        Ldap,
        Broadworks,
        Roster
    }

    enum class ImActionFlow {
        IM,
        SMS
    }

    object BundleSerializer {
        private val gson = Gson()

        fun serializeStringList(list: List<String>) : String {
            return gson.toJson(list)
        }

        fun deserializeStringList(serializedList : String) : List<String> {
            // The TypeToken keeps the List<String> element type, which is erased at runtime, so
            // Gson can rebuild the list.
            val result : List<String> = gson.fromJson(serializedList, object : TypeToken<List<String>>(){}.type)
            return result
        }
    }

    fun phoneSelectedXmpp(xmppBuddy: XmppBuddy, phoneNumber: PhoneNumber) {
        // The account is chosen from the number itself. With no usable account, only a short
        // notice is shown.
        val account = PhoneNumberActionsUtils.getBestAccount(phoneNumber.number)
        if (account == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
            return
        }
        call(xmppBuddy.formattedNames.nameForDisplay, phoneNumber, account)
    }

    private fun call(displayName: String, phoneNumber: PhoneNumber, account: Account) {
        // If single-touch calling is off for this account, the user picks the action from a
        // dialog. Otherwise the call starts at once, as video when the account allows it.
        if (!getSingleTouchToCallHelper().shouldCallOnSingleTouch(account)) {
            showPhoneItemActionsDialog(displayName, arrayListOf(phoneNumber), account)
        } else {
            val callType = if (getCanUseVideoWithAccount()(account)) CallType.VideoCall else CallType.AudioCall

            callNumber(
                displayName,
                phoneNumber.number,
                callType,
                account
            )
        }
    }

    private fun callNumber(
        displayName: String,
        number: String,
        callType: CallType,
        account: Account
    ) {
        // Numbers that sanitize to empty are rejected here with a notice, so the phone controller
        // never gets an empty target.
        val sanitizedPhoneNumber = Validator.getSanitizedPhoneNumber(number)
        if (TextUtils.isEmpty(sanitizedPhoneNumber)) {
            Log.i(TAG, "Invalid number dialed")
            firePresenterEvent(
                Events.SHOW_INFO_SHORT,
                getString(R.string.tInvalidNumberDialed)
            )
            return
        }

        val result = when (callType) {
            CallType.AudioCall -> getPhoneCtrl().call(
                sanitizedPhoneNumber,
                account,
                displayName,
                SOURCE_PATH
            )
            CallType.PrefixCall -> getPhoneCtrl().prefixCall(
                sanitizedPhoneNumber,
                account,
                displayName,
                SOURCE_PATH
            )
            CallType.VideoCall -> getPhoneCtrl().callVideo(
                sanitizedPhoneNumber,
                account,
                displayName,
                SOURCE_PATH
            )
        }

        // On failure the controller's last error is shown. Its description may be null if no error
        // was recorded.
        if (!result) {
            firePresenterEvent(
                Events.SHOW_INFO_LONG,
                getPhoneCtrl().getLastError()?.getDescription()
            )
        }
    }

    /**
     * The receiver reads these bundle keys by name, so they must match there. mode and
     * quickAccessAction default to Basic and Audio for the single-touch path.
     */
    private fun showPhoneItemActionsDialog(
        displayName: String,
        phoneNumbers: ArrayList<PhoneNumber>,
        account: Account,
        mode: PhoneNumberActionsPresenter.Mode = PhoneNumberActionsPresenter.Mode.Basic,
        quickAccessAction: QuickAccessAction = QuickAccessAction.Audio
    ){
        val data = Bundle().apply {
            this.putInt("KEY_SELECTED_ACCOUNT", account.id)
            this.putString("KEY_CONTACT_NAME", displayName)
            this.putString("SOURCE_PATH", SOURCE_PATH)
            this.putSerializable("MODE", mode)
            this.putSerializable("QUICK_ACCESS_ACTION", quickAccessAction)
            this.putParcelableArrayList("KEY_PHONE_NUMBER", phoneNumbers)
        }

        firePresenterEvent(Events.PHONE_SELECT, data)
    }

    fun softphoneSelectedHardwairedSpecific(xmppBuddy: XmppBuddy, softphone: String) {
        // Uses the first account with the Hardwired setting on.
        val account = getAccounts().getAccount {
            it.getBool(
                EAccountSetting.Hardwired
            )
        }
        if (account == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
            return
        }

        // Subtype -999 is the value quickAccessCallOrVideo checks to pick an account by the
        // number's domain instead of the primary account.
        call(
            xmppBuddy.formattedNames.nameForDisplay,
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, softphone),
            account
        )
    }

    /**
     * Empty list: nothing happens. One number: it is dialled directly. Several numbers: the first
     * preferred one is dialled, or the user picks from a QuickAccess dialog.
     */
    fun quickAccessCallOrVideo(quickAccessAction: QuickAccessAction, model: ViewModel) {
        if (model.phones.isEmpty()) {
            return
        }

        val primaryAccount = getAccounts().primaryAccount

        if (model.phones.size == 1) {
            // A number marked with subtype -999 uses the account matching its domain, but only if
            // that account is enabled. Otherwise it falls back to the primary account.
            if (model.phones.first().phoneNumber.subType == -999) {
                val account = getAccounts().getAccount(AccountsFilter.DOMAIN(
                    SipAddressUtils.getDomain(model.phones.first().fullNumber)
                ))
                val acc = if (account?.isEnabled == true) account else primaryAccount

                if (acc == null) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
                    return
                }

                // Video is refused up front with a notice, not downgraded to audio.
                if (quickAccessAction == QuickAccessAction.Video && !getCanUseVideoWithAccount()(acc)) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tVideoNotAvailablePrimaryAccount))
                    return
                }

                callNumber(
                    model.displayName,
                    model.phones.first().number,
                    switchQuickAccessActionToCallType(quickAccessAction),
                    acc
                )
            } else {
                if (primaryAccount == null) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
                    return
                }

                if (quickAccessAction == QuickAccessAction.Video && !getCanUseVideoWithAccount()(primaryAccount)) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tVideoNotAvailablePrimaryAccount))
                    return
                }

                callNumber(
                    model.displayName,
                    model.phones.first().number,
                    switchQuickAccessActionToCallType(quickAccessAction),
                    primaryAccount
                )
            }
        } else {
            if (primaryAccount == null) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
                return
            }
            // Only the first preferred entry is called. return leaves the whole function, so the
            // dialog below runs only when no entry is preferred.
            model.phones.forEach {
                if (it.isPreferred) {
                    callNumber(
                        model.displayName,
                        it.number,
                        switchQuickAccessActionToCallType(quickAccessAction),
                        primaryAccount
                    )
                    return
                }
            }
            showPhoneItemActionsDialog(
                model.displayName,
                ArrayList(model.phones.map { it.phoneNumber }),
                primaryAccount,
                PhoneNumberActionsPresenter.Mode.QuickAccess,
                quickAccessAction
            )
        }
    }

    /**
     * SMS has no call type and maps to AudioCall. PrefixCall is never produced here.
     */
    fun switchQuickAccessActionToCallType(action: QuickAccessAction) : CallType {
        return when { 
            action == QuickAccessAction.Audio -> CallType.AudioCall
            action == QuickAccessAction.Video -> CallType.VideoCall
            else -> CallType.AudioCall
        }
    }

    /**
     * IM wins whenever it is available. SMS is chosen only when IM is not and SMS is. With
     * neither, the flow still defaults to IM.
     */
    fun calculateImActionFlow() : ImActionFlow {
        return when {
            hasSms() && hasIm() -> ImActionFlow.IM
            hasIm() -> ImActionFlow.IM
            hasSms() -> ImActionFlow.SMS
            else -> ImActionFlow.IM
        }
    }

    private fun sendSms(phoneNumbers: List<PhoneNumber>) {
        if (phoneNumbers.isEmpty()){
            return
        }

        // The first SIP or SMS-API account that has IsSMS on and is Registered. A non-null result
        // is therefore already registered.
        val smsAccount = getAccounts().getAccounts()
            .filter { it.type in setOf(EAccountType.Sip, EAccountType.SmsApi) }
            .filter { it.getBool(EAccountSetting.IsSMS) }
            .firstOrNull { it.getState()== ERegistrationState.Registered }

        if (phoneNumbers.size == 1) {
            if (smsAccount?.getState() == ERegistrationState.Registered) {
                val bundle = Bundle().apply {
                    this.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", smsAccount.getIdentifier())
                    val sanitizedNumber: String = phoneNumbers.first().number
                    val sipNumbers = ArrayList<String>()
                    if (smsAccount.type == EAccountType.SmsApi) {
                        // For SMS-API accounts the dial plan is written back into the caller's
                        // PhoneNumber object before it is sanitized, so the caller sees the
                        // changed number afterwards.
                        phoneNumbers.first().number = DialPlanHelper.applyDialPlan(sanitizedNumber, smsAccount)
                        sipNumbers.add(
                            ImpsUtils.getSanitizedSMSNumber(
                                phoneNumbers.first(),
                                smsAccount
                            )
                        )
                        // The conversation type tells the receiver which SMS transport to open:
                        // SMS_API here, plain SMS for SIP accounts.
                        this.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
                    } else {
                        sipNumbers.add(
                            ImpsUtils.getSanitizedSMSNumber(
                                phoneNumbers.first(),
                                smsAccount
                            )
                        )
                        this.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
                    }

                    this.putStringArrayList("SMS_NUMBERS", sipNumbers)
                }
                firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
            } else {
                getContext().getString(R.string.tNoBuddiesToastAccountsSMS).also {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, it)
                }
            }
        } else {
            // With several numbers, a missing account is reported before the picker opens. The
            // picker gets an empty display name.
            if (smsAccount == null){
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
                return
            }
            showPhoneItemActionsDialog(
                "",
                phoneNumbers as ArrayList<PhoneNumber>,
                smsAccount,
                PhoneNumberActionsPresenter.Mode.QuickAccess,
                QuickAccessAction.SMS
            )
        }

    }

    private fun calculateCallButtonVisibility() : Boolean {
        return true
    }

}
