package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.contacts.local.ContactNameFormatterHolder
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlowable
import java.util.concurrent.TimeUnit
import kotlin.reflect.KFunction

class ContactDisplayPresenter : AbstractPresenter() {
    companion object {
        const val KEY_CONTACT_KIND = "CONTACT_KIND"
        const val KEY_CONTACT_ID = "CONTACT_ID"
        const val CONVERSATION_HISTORY = "CONVERSATION_HISTORY"
        const val CONVERSATION_COLLAB_LINK = "CONVERSATION_COLLAB_LINK"
        const val CONVERSATION_HISTORY_CONTACT_NAME = "CONVERSATION_HISTORY_CONTACT_NAME"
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

    enum class ContactKind {
        AndroidContact,
        Ldap,
        Broadworks,
        Roster,
    }

    /**
     * The holder is a getter over BriaGraph, so reading it during construction works. load
     * refreshes it for each roster contact.
     */
    private var xmppBuddyNameFormatter: XmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.getCurrent()

    var activeViewModel: ViewModel = ViewModel.empty

    private val mCallsApiListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            // Only the last ended call fires CALL_ENDED.
            if (last) {
                firePresenterEvent(Events.CALL_ENDED)
            }
        }
    }

    /**
     * Seeded with an empty bundle so combineLatest can emit before handleBundle is called; load
     * turns an empty bundle into GO_UP and emits no view model. toSerialized lets onNext be called
     * from different threads.
     */
    private val bundleProcessor =
        BehaviorProcessor.createDefault<Bundle>(Bundle()).toSerialized()

    var callHistoryItems = MutableStateFlow<List<CommunicationItem>>(emptyList())

    override fun onCreate() {
        super.onCreate()

        // Registered for the presenter's lifetime and removed in onDestroy.
        phoneCtrl.callsApi.addListener(mCallsApiListener)
    }

    override fun onDestroy() {
        // Removed before super.onDestroy so no callback reaches a torn-down presenter.
        phoneCtrl.callsApi.removeListener(mCallsApiListener)

        super.onDestroy()
    }

    /**
     * Resetting lastSetOfNumber makes the next load run even for the same numbers.
     */
    private fun clearLoadedCallHistory() {
        callHistoryItems.value = listOf()
        lastSetOfNumber.value = listOf()
    }

    private val lastSetOfNumber = MutableStateFlow<List<String>>(emptyList())
    private var job: Job? = null

    internal fun loadCallHistoryForContactNumbers(numbers: List<String>) {
        // Skip reloading while the same non-empty set of numbers is already being collected
        if (lastSetOfNumber.value == numbers && lastSetOfNumber.value.isNotEmpty()) {
            Log.d("ContactDisplayPresenter", "loadCallHistoryForContactNumbers: same set of numbers, no need to reload collect")
            return
        }
        // Stored before launching. The comparison above uses the raw list, so the same numbers in
        // another order or with duplicates still reload.
        lastSetOfNumber.value = numbers

        // Cancel the previous collect so only one job writes callHistoryItems.
        job?.cancel()
        job = scope.launch {
            // Duplicates and blank entries are dropped and SIP prefixes stripped before querying.
            callLogRepo
                .getAllCallLogsForSingleUserAsFlowImpl(numbers.distinct()
                    .filterNot { it.isBlank() }
                    .map { SipAddressUtils.unSipify(it) })
                .distinctUntilChanged()
                .collect(CallHistoryCollector(this@ContactDisplayPresenter))
        }
    }

    /**
     * duration is in whole seconds; zero or negative gives "". 125 gives 2 minutes and 5 seconds
     * with both plural strings. 60 gives 1 minute and 0 seconds, and 0 takes the singular seconds
     * string because only values above 1 are plural.
     */
    internal fun getCallDuration(duration: Int, context: Context): String {
        if (duration <= 0) return ""

        val minutes = duration / 60
        val seconds = duration % 60

        return buildString {
            if (minutes > 0) {
                append(
                    context.getString(
                        if (minutes > 1) R.string.logMinutePlural else R.string.logMinuteSingle,
                        minutes
                    )
                )
                append(" ")
            }
            append(
                context.getString(
                    if (seconds > 1) R.string.logSecondPlural else R.string.logSecondSingle,
                    seconds
                )
            )
        }
    }

    internal fun getCallDate(date: Long, context: Context): String {
        var dateString =
            DateUtils.formatDateTime(
                context,
                date,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY
            )

        // formatDateTime can return an empty string, so the first character is checked before
        // titlecasing. A lowercase weekday such as "tuesday, …" becomes "Tuesday, …".
        if (dateString.isNotEmpty()) {
            val first = dateString[0].titlecase()
            val renest = dateString.substring(1)
            dateString = first + renest
        }

        return dateString
    }

    fun handleBundle(bundle: Bundle?) {
        // A null bundle closes the screen.
        if (bundle == null) {
            Log.i("ContactDisplayPresenter", "Null bundle.")
            firePresenterEvent(Events.ABORT_SCREEN)

            return
        }

        // Clear the previous contact's history before the new bundle is emitted. Bundles without
        // KEY_CONTACT_KIND are ignored.
        if (bundle.containsKey(KEY_CONTACT_KIND)) {
            clearLoadedCallHistory()
            bundleProcessor.onNext(bundle)
        }
    }

    /**
     * These getters read BriaGraph on every access and cache nothing.
     */
    private val accountsFlowable: AccountsFlowable
        get() = BriaGraph.accountsFlowable
    private val teams: TeamsModule
        get() = BriaGraph.teams
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController
    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk
    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations
    private val singleTouchToCallHelper: SingleTouchToCallHelper
        get() = BriaGraph.singleTouchToCallHelper
    internal val settings: Settings
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val canUseVideoWithAccount: (Account) -> Boolean
        get() = BriaGraph::canUseVideoWithAccount
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies
    private val getContactById: KFunction<Contact>
        get() = BriaGraph::getContactById
    internal val favoritesApi: FavoritesApiImpl
        get() = BriaGraph.favoritesApi
    private val ldapModule: LdapModule
        get() = BriaGraph.ldapModule
    private val broadWorksModule: BroadworksModule
        get() = BriaGraph.broadWorksModule
    private val androidContactsChangeNotifier: AndroidContactsChangeNotifier
        get() = BriaGraph.androidContactsChangeNotifier
    private val commonNameFormatterHolder: CommonNameFormatterHolder
        get() = BriaGraph.commonNameFormatterHolder
    private val contactNameFormatterHolder: ContactNameFormatterHolder
        get() = BriaGraph.contactNameFormatterHolder
    private val ldapContactNameFormatterHolder: LdapContactNameFormatterHolder
        get() = BriaGraph.ldapContactNameFormatterHolder
    private val contactManager: ContactManager
        get() = BriaGraph.contactsManager
    private val callLogRepo: CallLogRepository
        get() = BriaGraph.callLogRepo
    private val imData: ImData
        get() = BriaGraph.imData

    /**
     * Each read builds a new chain. A change in accounts re-runs load for the same bundle, and
     * switchMap drops the previous contact's stream. Only the bundle half of the pair is used.
     */
    val viewModel: Flowable<ViewModel>
        get() =
            Flowables.combineLatest(bundleProcessor, accountsFlowable.flowable)
                .observeOn(Schedulers.computation())
                .switchMap { (bundle) -> load(bundle) }


    /**
     * An empty bundle also resets activeViewModel so stale data is not kept.
     */
    private fun load(bundle: Bundle): Flowable<ViewModel> {
        if (bundle.isEmpty) {
            Log.i("ContactDisplayPresenter", "Bundle is empty - GO_UP")
            activeViewModel = ViewModel.empty
            firePresenterEvent(Events.GO_UP)
            return Flowable.empty()
        }

        // handleBundle forwards only bundles that contain KEY_CONTACT_KIND, so null here means a
        // value of another type, and !! then throws.
        val contactKind =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getSerializable(KEY_CONTACT_KIND, ContactKind::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getSerializable(KEY_CONTACT_KIND) as ContactKind
            }!!

        // A missing id becomes "", which matches no contact key.
        val contactId = bundle.getString(KEY_CONTACT_ID, "")

        return when (contactKind) {
            ContactKind.AndroidContact -> loadAndroidContact(contactId)
            ContactKind.Ldap -> loadLdapContact(contactId)
            ContactKind.Broadworks -> loadBroadworksContact(contactId)
            ContactKind.Roster -> loadRosterContact(contactId)
        }
    }

    private fun loadRosterContact(contactId: String?): Flowable<ViewModel> {
        // Re-read so a formatter change applies to this load.
        xmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.getCurrent()
        val buddy: XmppBuddy? = xmppBuddies.getAllBuddies().firstOrNull { buddy -> buddy.buddyKey == contactId }

        if (buddy != null) {
            // The vCard is fetched only when the buddy is already in the list.
            xmppBuddies.fetchVCard(buddy.getKey())
        } else {
            Log.i("ContactDisplayPresenter", "Buddy not found for $contactId.")
        }

        // Rebuilt when the buddy list or the one-to-one PTT state changes. A burst of changes
        // within 200 ms yields one view model.
        return Flowables.combineLatest(
            xmppBuddies.buddiesFlowable,
            pushToTalk.isOneToOneEnabledStateFlow.asFlowable()
        ).observeOn(Schedulers.computation())
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map(rosterContactMapper(contactId, this))
    }

}
