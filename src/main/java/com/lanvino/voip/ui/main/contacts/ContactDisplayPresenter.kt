/*
 * Drives the contact detail screen for four contact sources: device address book, LDAP directory,
 * BroadWorks directory and XMPP roster. A bundle given to handleBundle goes into a
 * BehaviorProcessor. The viewModel stream combines that bundle with account changes, picks a
 * loader by ContactKind, and maps the source data into a ViewModel whose lambdas carry every
 * screen action. The view forwards clicks through viewListener to those lambdas. They route into
 * shared helpers (quickAccessCallOrVideo, callNumber, callDecisionHandler, sendSms) or fire
 * presenter Events for navigation, dialogs and notices. The Android, LDAP and BroadWorks loaders
 * also start one cancellable coroutine that collects call history for the contact's numbers.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.EmailType
import com.lanvino.common.controller.contacts.buddy.PhoneNumberActionsUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardEmail
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.ContactNameFormatterHolder
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.BuildConfig
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlowable

/**
 * Builds the contact detail ViewModel for an XMPP roster buddy or an LDAP directory entry, and
 * fires Events for navigation and messages.
 *
 * Turns contact-screen actions (call, video, SMS, phone pick) into calls on the phone controller
 * or into presenter events that the screen handles.
 *
 * Presenter for the contact display screen; its ViewModel holds both display state and click
 * handlers. ViewModel is a data class, so equals compares the lambda properties by reference, and
 * two models built with fresh lambdas never compare equal. Call and video handlers receive the
 * ViewModel itself; conference and web handlers receive the link string.
 *
 * Presenter that forwards contact screen clicks to the actions carried by each ViewModel, so it
 * keeps no per-contact state of its own.
 */
class ContactDisplayPresenter : AbstractPresenter() {
    companion object {
        const val KEY_CONTACT_KIND = "CONTACT_KIND"
        const val KEY_CONTACT_ID = "CONTACT_ID"
        const val CONVERSATION_HISTORY = "CONVERSATION_HISTORY"
        const val CONVERSATION_COLLAB_LINK = "CONVERSATION_COLLAB_LINK"
        const val CONVERSATION_HISTORY_CONTACT_NAME = "CONVERSATION_HISTORY_CONTACT_NAME"
        private const val TAG = "ContactDisplayPresenter"
        const val SOURCE_PATH = "contacts"
        private const val LOG_TAG = "ContactDisplayPresenter"
        /**
         * The two request codes keep the write-contacts permission results apart: 147 for an LDAP
         * add and 141 for a BroadWorks add.
         */
        private const val PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_BW = 141
        private const val PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_LDAP = 147
        /**
         * This is the key under which the BroadWorks history action stores the processed call
         * request, next to the phone list, in the PHONE_SELECT bundle.
         */
        private const val ARG = "Argument"
    }

    /**
     * These are the events the screen reacts to. PHONE_SELECT carries different payloads depending
     * on the caller: a Bundle from the generic, SMS and quick-access paths, or a phone list, VCard
     * and name from the roster and LDAP history actions.
     */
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

    /**
     * This value is read from the bundle under KEY_CONTACT_KIND. load maps each value to exactly
     * one loader: loadAndroidContact, loadLdapContact, loadBroadworksContact or loadRosterContact.
     */
    enum class ContactKind {
        AndroidContact,
        Ldap,
        Broadworks,
        Roster,
    }

    /**
     * This is a snapshot of the holder's current formatter, taken at construction and refreshed at
     * the start of each roster load. rosterContactMap formats names with whatever snapshot is held
     * at that moment.
     */
    private var xmppBuddyNameFormatter: XmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current

    /**
     * Holds the last model emitted by viewModel. The loaders reset it to ViewModel.empty whenever
     * the requested contact cannot be found.
     */
    var activeViewModel: ViewModel = ViewModel.empty

    /**
     * Fires CALL_ENDED only when the ended call was the last one, so ending one of several
     * concurrent calls does not notify the screen.
     */
    private val mCallsApiListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            if (last) {
                firePresenterEvent(Events.CALL_ENDED)
            }
        }
    }

    /**
     * The processor starts with an empty Bundle and replays the latest bundle to each new
     * subscriber. Until handleBundle pushes a real bundle, load sees the empty one and fires
     * GO_UP. The serialized wrapper lets onNext be called from any thread.
     */
    private val bundleProcessor =
        BehaviorProcessor.createDefault<Bundle>(Bundle()).toSerialized()

    /**
     * Holds the history shown for the current contact. clearLoadedCallHistory empties it when a
     * new contact bundle arrives, and the collection launched in loadCallHistoryForContactNumbers
     * feeds it through CallHistoryCollector.
     */
    var callHistoryItems = MutableStateFlow<List<CommunicationItem>>(emptyList())

    /**
     * The calls listener registered here must be removed with the same instance in onDestroy.
     * onPresenterCreate then installs the default viewListener.
     */
    override fun onCreate() {
        super.onCreate()

        phoneCtrl.callsApi.addListener(mCallsApiListener)
        onPresenterCreate()
    }

    override fun onDestroy() {
        phoneCtrl.callsApi.removeListener(mCallsApiListener)

        super.onDestroy()
    }

    /**
     * Resetting lastSetOfNumber as well is what lets the next contact reload its history. Without
     * that reset, a contact whose numbers match the previous set would hit the same-numbers guard
     * and keep stale items.
     */
    private fun clearLoadedCallHistory() {
        callHistoryItems.value = listOf()
        lastSetOfNumber.value = listOf()
    }

    /**
     * These are the numbers whose history is currently being collected. They serve as the guard
     * value for repeated loads caused by contact, favorite or account emissions.
     */
    private val lastSetOfNumber = MutableStateFlow<List<String>>(emptyList())
    /**
     * This is the single coroutine collecting call history. It is replaced, never run in parallel,
     * each time a different set of numbers is loaded.
     */
    private var job: Job? = null

    /**
     * Called from the map step of the Android, LDAP and BroadWorks loaders on every emission. A
     * repeat with identical numbers is therefore common and is skipped by the guard below.
     */
    internal fun loadCallHistoryForContactNumbers(numbers: List<String>) {
        // Skip reloading while the same non-empty set of numbers is already being collected
        if (lastSetOfNumber.value == numbers && lastSetOfNumber.value.isNotEmpty()) {
            Log.d(TAG, "loadCallHistoryForContactNumbers: same set of numbers, no need to reload collect")
            return
        }
        // The new set is stored before launching, so a repeat emission arriving while the
        // coroutine starts already sees it and returns early.
        lastSetOfNumber.value = numbers

        // Cancelling the previous job stops the collection for the old number set, so only one
        // contact's history feeds the collector.
        job?.cancel()
        job = scope.launch {
            // Duplicates are dropped before unSipify and blanks are removed. Two entries that
            // differ only in form are both passed along. distinctUntilChanged keeps identical
            // consecutive results from reaching the collector.
            callLogRepo
                .getAllCallLogsForSingleUserAsFlowImpl(numbers.distinct()
                    .filterNot { it.isBlank() }
                    .map { SipAddressUtils.unSipify(it) })
                .distinctUntilChanged()
                .collect(CallHistoryCollector(this@ContactDisplayPresenter))
        }
    }

    /**
     * Converts seconds into localized minute and second text. For example, 125 gives minutes 2 and
     * seconds 5, both in plural form. 61 gives 1 and 1, both singular. 60 gives the singular
     * minute form followed by the singular second form with 0, because only counts above 1 take
     * the plural. Zero or negative input gives an empty string.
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
                // The separating space is added only when a minute part exists, so durations under
                // a minute start directly with the seconds.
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

    /**
     * The formatted text includes weekday, date, year and time, following the device locale and
     * the 12/24-hour setting of the given context.
     */
    internal fun getCallDate(date: Long, context: Context): String {
        var dateString =
            DateUtils.formatDateTime(
                context,
                date,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY
            )

        // Capitalizes only the first character, so a weekday name that the locale writes in lower
        // case starts with a capital. The empty check avoids indexing an empty result.
        if (dateString.isNotEmpty()) {
            val first = dateString[0].titlecase()
            val rest = dateString.substring(1)
            dateString = first + rest
        }

        return dateString
    }

    /**
     * A null bundle aborts the screen. A bundle without KEY_CONTACT_KIND is ignored, so the
     * previous contact stays displayed. Any accepted bundle first clears loaded history and then
     * triggers a full reload through viewModel.
     */
    fun handleBundle(bundle: Bundle?) {
        if (bundle == null) {
            Log.i(TAG, "Null bundle.")
            firePresenterEvent(Events.ABORT_SCREEN)

            return
        }

        if (bundle.containsKey(KEY_CONTACT_KIND)) {
            clearLoadedCallHistory()
            bundleProcessor.onNext(bundle)
        }
    }

    /**
     * Each of these accessors reads from BriaGraph on every access and caches nothing, so
     * replacing a graph entry takes effect on the next read.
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
    /**
     * This exposes a function reference, so the rest of the class calls it as
     * canUseVideoWithAccount(account).
     */
    private val canUseVideoWithAccount: (Account) -> Boolean
        get() = BriaGraph::canUseVideoWithAccount
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies
    /**
     * A null result means the contact no longer exists. loadAndroidContact turns that into
     * ViewModel.empty and GO_UP.
     */
    private val getContactById: (String) -> Contact?
        get() = BriaGraph::getContactById
    internal val favoritesApi: FavoritesApiImpl
        get() = BriaGraph.favoritesApi
    /**
     * The LDAP and BroadWorks modules may be absent. Their loaders dereference them with !!, so
     * those contact kinds must only be requested when the module exists.
     */
    private val ldapModule: LdapModule?
        get() = BriaGraph.ldapModule
    private val broadWorksModule: BroadworksModule?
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
     * Every read of this property builds a new chain. Each new bundle or account list change
     * cancels the previous loader through switchMap and starts a fresh one on the computation
     * scheduler, and every emitted model is stored in activeViewModel.
     */
    val viewModel: Flowable<ViewModel>
        get() =
            Flowables.combineLatest(bundleProcessor, accountsFlowable.flowable)
                .observeOn(Schedulers.computation())
                .switchMap { (bundle) -> load(bundle) }
                .doOnNext { activeViewModel = it }

    /**
     * load dispatches one bundle to the loader for its contact kind and returns that loader's
     * stream of models.
     */
    private fun load(bundle: Bundle): Flowable<ViewModel> {
        // This empty case is the processor's default value, or a bundle explicitly emptied. It
        // results in GO_UP and a stream that completes without models.
        if (bundle.isEmpty) {
            Log.i(TAG, "Bundle is empty - GO_UP")
            activeViewModel = ViewModel.empty
            firePresenterEvent(Events.GO_UP)
            return Flowable.empty()
        }

        // API 33 and later use the typed getSerializable, and older versions use the deprecated
        // untyped call with a cast. handleBundle forwards only bundles that contain this key.
        val contactKind =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getSerializable(KEY_CONTACT_KIND, ContactKind::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getSerializable(KEY_CONTACT_KIND) as ContactKind
            }!!

        // A missing id becomes an empty string, which then finds no contact and leads to GO_UP in
        // the loaders.
        val contactId = bundle.getString(KEY_CONTACT_ID, "")

        return when (contactKind) {
            ContactKind.AndroidContact -> loadAndroidContact(contactId)
            ContactKind.Ldap -> loadLdapContact(contactId)
            ContactKind.Broadworks -> loadBroadworksContact(contactId)
            ContactKind.Roster -> loadRosterContact(contactId)
        }
    }

    /**
     * Loads a roster buddy by its buddy key and produces a model each time the roster or the
     * one-to-one push-to-talk flag changes.
     */
    private fun loadRosterContact(contactId: String?): Flowable<ViewModel> {
        xmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current
        // fetchVCard is requested only for a buddy found in the current list. A missing buddy is
        // just logged, and the stream below still starts.
        val buddy: XmppBuddy? = xmppBuddies.getAllBuddies().firstOrNull { buddy -> buddy.buddyKey == contactId }

        if (buddy != null) {
            xmppBuddies.fetchVCard(buddy.key)
        } else {
            Log.i(TAG, "Buddy not found for $contactId.")
        }

        // Bursts of roster or push-to-talk updates arriving within 200 ms collapse into the last
        // one, and each surviving pair is passed to rosterContactMapper.
        return Flowables.combineLatest(
            xmppBuddies.buddiesFlowable,
            pushToTalk.isOneToOneEnabledStateFlow.asFlowable()
        ).observeOn(Schedulers.computation())
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map(rosterContactMapper(contactId, this))
    }

	/**
	 * Builds the roster model. Favorites, the native address book, edit and delete stay hidden.
	 * Call and video also require at least one vCard phone. The history action fires PHONE_SELECT
	 * with the vCard phones, the vCard and the name instead of opening call history.
	 */
	internal fun rosterContactMap(
		xmppBuddy: XmppBuddy,
		pttOneToOneIsEnabled: Boolean,
		contactId: String,
	): ViewModel {
		// Uses the formatter snapshot taken by loadRosterContact, so a formatter change only shows
		// after the next roster load.
		val contactFullName = xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
		// The conference entry appears only when both collaboration settings are on and the vCard
		// has a collaboration link.
		val collaborationEnabled = settings.getBool(ESetting.FeatureCollaboration) &&
				settings.getBool(ESetting.CollaborationEnabled)
		val vCard = xmppBuddy.vCard
		val numberList = vCard.phoneList

		// displayNameDesc is the first non-empty vCard email, or empty. requestAuthVisible shows
		// the re-request button only while the user is not subscribed to this buddy.
		return ViewModel(
			contactId = contactId,
			toolbarTitle = contactFullName,
			toolbarDesc = xmppBuddy.presence.getPresenceNote(context),
			toggleFavoriteVisible = false,
			toggleFavoriteIcon = 0,
			toggleFavoriteAction = {},
			addToNativeAddressBookVisible = false,
			addToNativeAddressBookAction = {},
			editVisible = false,
			editAction = {},
			deleteVisible = false,
			deleteAction = {},
			avatar = Avatar.of(xmppBuddy.getAvatarIcon()),
			displayName = contactFullName,
			displayNameDesc = xmppBuddy.vCard.emails.map { it.emailAddress }.filter { it.isNotEmpty() }
				.firstOrNull() ?: "",
			presenceVisible = true,
			presenceIcon = xmppBuddy.presence.status.iconResourceId,
			callButtonVisible = calculateCallButtonVisibility(),
			callButtonEnabled = numberList.isNotEmpty() && hasAnyActiveSipAccounts(),
			callAction = {
				quickAccessCallOrVideo(quickAccessAction = QuickAccessAction.Audio, it)
			},
			videoButtonVisible = calculateVideoButtonVisibility(),
			videoButtonEnabled = numberList.isNotEmpty() && hasAnyActiveVideoAccounts(),
			videoAction = {
				quickAccessCallOrVideo(quickAccessAction = QuickAccessAction.Video, it)
			},
			imButtonVisible = calculateImButtonVisibility(),
			imButtonEnabled = hasImOrSms(),
			imAction = {
				if (calculateImActionFlow() == ImActionFlow.IM) sendXmppBuddyIm(xmppBuddy) else sendSms(
					getPhonesItemFromVcard(vCard).map { it.phoneNumber })
			},
			historyButtonEnabled = numberList.isNotEmpty(),
			historyAction = {
				firePresenterEvent(
					Events.PHONE_SELECT,
					getPhonesItemFromVcard(vCard),
					vCard,
					contactFullName
				)
			},
			phones = getPhonesItemFromVcard(vCard),
			emailAddresses = xmppBuddy.vCard.emails.map { it.emailAddress }.filter { it.isNotEmpty() },
			conferenceVisible = collaborationEnabled && vCard.collab.isNotEmpty(),
			conferenceLink = vCard.collab,
			conferenceAction = {
				collaborationController.tryToJoinCollabConference(
					joinLink = Uri.parse(it),
					dialSourceConstant = SOURCE_PATH
				)
			},
			webUrlVisible = vCard.url.isNotEmpty(),
			webUrlLink = vCard.url,
			webAction = { firePresenterEvent(Events.OPEN_URL, it) },
			pttVisible = pttOneToOneIsEnabled,
			pttAction = { startPttCall(xmppBuddy) },
			requestAuthVisible = !xmppBuddy.userIsSubscribedToThisBuddy,
			requestAuthAction = { reRequestPresenceAuthorization(xmppBuddy) },
		)
	}

	/**
	 * Asks the roster for a fresh presence subscription. A true result shows the request-sent
	 * notice, and false shows the no-active-account notice as a long info message.
	 */
	fun reRequestPresenceAuthorization(xmppBuddy: XmppBuddy) {
		val isAuthorisationRequestSentSuccessfully = xmppBuddies.requestPresenceAuthorization(xmppBuddy)
		val eventName = if (isAuthorisationRequestSentSuccessfully) {
			R.string.tRequestSent
		} else {
			R.string.tNoAccountActive
		}
		firePresenterEvent(Events.SHOW_INFO_LONG, getString(eventName))
	}

	/**
	 * Opens a one-to-one push-to-talk dialog that identifies the buddy by the raw value of its JID
	 * and its formatted display name.
	 */
	fun startPttCall(xmppBuddy: XmppBuddy) {
		pttConversations.openDialogForOneToOne(
			PttIdentity(
				PttIdentity.Type.Xmpp, xmppBuddy.key.jid.rawValue,
				xmppBuddy.formattedNames.nameForDisplay
			)
		)
	}

	/**
	 * Every emission of the LDAP name formatter re-reads the contact from the LDAP module, starts
	 * history loading for its numbers and maps it.
	 */
	private fun loadLdapContact(contactId: String): Flowable<ViewModel> =
		ldapContactNameFormatterHolder.flowable
			.observeOn(Schedulers.computation())
			.map { ldapContactNameFormatter ->
				val ldapContact = ldapModule!!.getContact(contactId) ?: run {
					// When the contact is gone, the stream emits ViewModel.empty after GO_UP
					// instead of ending, so later formatter emissions repeat this path.
					Log.i(TAG, "LDAP contact not found for $contactId")
					activeViewModel = ViewModel.empty
					firePresenterEvent(Events.GO_UP)
					return@map activeViewModel
				}
				// Call history is keyed by the display form of each number, as produced by
				// getPhonesFromLdapContact.
				run {
					val phoneNumbers =
						getPhonesFromLdapContact(ldapContact)
							.map { it.number }
					loadCallHistoryForContactNumbers(phoneNumbers)
				}
				// The id is passed through so the model keeps identifying the LDAP entry that was
				// requested.
				ldapContactMap(ldapContact, ldapContactNameFormatter, contactId)
			}

	/**
	 * Builds the LDAP model. Only add-to-address-book is offered among the toolbar actions.
	 * Conference, web, push-to-talk and authorization entries are off, and the subtitle is the
	 * department or, when that is empty, the email address.
	 */
	private fun ldapContactMap(
		ldapContact: LdapDirectoryDataItem,
		ldapContactNameFormatter: LdapContactNameFormatter,
		contactId: String,
	): ViewModel {
		// The display name comes from the formatter emitted by the holder's flowable, not from a
		// cached snapshot.
		val contactFullName = ldapContactNameFormatter.formatNameForDisplay(ldapContact).toString()
		// getPhonesFromLdapContact is recomputed for each flag and action, so every click sees the
		// holder list built at that moment.
		return ViewModel(
			contactId = contactId,
			toolbarTitle = contactFullName,
			toolbarDesc = "",
			toggleFavoriteVisible = false,
			toggleFavoriteIcon = 0,
			toggleFavoriteAction = {},
			addToNativeAddressBookVisible = true,
			addToNativeAddressBookAction = { addToNativeAddressBook(ldapContact) },
			editVisible = false,
			editAction = { edit(ldapContact) },
			deleteVisible = false,
			deleteAction = {},
			avatar = Avatar.None,
			displayName = contactFullName,
			displayNameDesc = (if (ldapContact.department.isNotEmpty()) ldapContact.department else ldapContact.emailAddress),
			presenceVisible = false,
			presenceIcon = 0,
			callButtonVisible = calculateCallButtonVisibility(),
			callButtonEnabled = getPhonesFromLdapContact(ldapContact).isNotEmpty() && hasAnyActiveSipAccounts(),
			callAction = {
				quickAccessCallOrVideo(
					quickAccessAction = QuickAccessAction.Audio,
					it
				)
			},
			videoButtonVisible = calculateVideoButtonVisibility(),
			videoButtonEnabled = getPhonesFromLdapContact(ldapContact).isNotEmpty() && hasAnyActiveVideoAccounts(),
			videoAction = {
				quickAccessCallOrVideo(
					quickAccessAction = QuickAccessAction.Video,
					it
				)
			},
			imButtonVisible = calculateImButtonVisibility(),
			imButtonEnabled = if (ldapContact.jabber.isNotEmpty()) {
				// With a Jabber id, the IM button is enabled by any active IM account or by SMS
				// availability.
				hasImOrSms()
			} else {
				// Without a Jabber id, only SMS can work, so the button also needs at least one
				// phone.
				hasSms() && getPhonesFromLdapContact(ldapContact).isNotEmpty()
			},
			imAction = {
				if (calculateImActionFlow() == ImActionFlow.IM && ldapContact.jabber.isNotEmpty()) {
					// IM goes to the Jabber id only when the IM flow is chosen and an id exists.
					// Every other case falls back to SMS with all listed phones.
					sendToJabber(ldapContact.jabber)
				} else {
					// sendSms opens a conversation directly for one number and shows a chooser for
					// several.
					sendSms(getPhonesFromLdapContact(ldapContact).map { it.phoneNumber })
				}
			},
			historyButtonEnabled = getPhonesFromLdapContact(ldapContact).isNotEmpty(),
			historyAction = {
				firePresenterEvent(
					Events.PHONE_SELECT,
					getPhonesFromLdapContact(ldapContact),
					VCard(
						ldapContact.displayName,
						listOf(
							VCardEmail(
								EmailType.Default,
								ldapContact.emailAddress
							)
						)
					),
					contactFullName
				)
			},
			phones = getPhonesFromLdapContact(ldapContact),
			emailAddresses = listOf(ldapContact.emailAddress).filter { it.isNotEmpty() },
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

    /**
     * Opens an XMPP chat with a directory Jabber id through the first registered XMPP account. The
     * buddy key combines that account's user@domain with the target id.
     */
    private fun sendToJabber(jabberId: String) {
        val accounts = accounts.accounts
        val extData: Bundle

        // Only XMPP accounts in the Registered state qualify. Accounts that are enabled but still
        // connecting are skipped.
        val xmppAccounts = accounts
                .filter { it.getType() == EAccountType.Xmpp }
        val activeXmppAccounts =
                xmppAccounts.filter { it.getState() == ERegistrationState.Registered }
        val activeXmpp = activeXmppAccounts.firstOrNull() // take first xmpp account

        if (activeXmpp != null) {
            // The conversation key is built from the active account's own address, so the same
            // Jabber id yields different keys for different accounts.
            val ownBuddyId = activeXmpp.getUserAtDomain()

            val buddyId = BuddyKeyUtils.getNewBuddyKey(
                    EAccountType.Xmpp,
                    ownBuddyId,
                    jabberId)

            val buddyIds = arrayListOf(buddyId)
            extData = Bundle()
            extData.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
            extData.putStringArrayList("BUDDY_IDS", buddyIds)

            // SELECT_KEY_CONVERSATION_ID tells the conversation screen that a conversation with
            // this buddy key already exists.
            val conversationData = getConversation(buddyId)
            conversationData?.let {
                extData.putBoolean("SELECT_KEY_CONVERSATION_ID", true)
            }

            firePresenterEvent(Events.SHOW_IM_CONVERSATION, extData)
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.i(LOG_TAG, "unable to send message, account is not registered")
        }
    }

    /**
     * Opens the edit screen for an LDAP entry, identified by its uniqueIdentifier and marked with
     * the LDAP contact type and the edit action.
     */
    private fun edit(contact: LdapDirectoryDataItem) {
        val extData = Bundle()
        extData.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.LDAP)
        extData.putString("CONTACT_ID", contact.uniqueIdentifier())
        extData.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)

        firePresenterEvent(Events.GO_TO_EDIT_SCREEN, extData)
    }

    /**
     * Every emission of the common name formatter re-reads the BroadWorks contact and rebuilds the
     * model. The observable is converted with LATEST backpressure, so only the newest formatter
     * waits while the computation thread is busy.
     */
    private fun loadBroadworksContact(contactId: String): Flowable<ViewModel> {
        return commonNameFormatterHolder.commonNameFormatter.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
                .map { commonNameFormatter ->
                    // map contact if present, handle fail, otherwise
                    val bwContact = broadWorksModule!!.getBWContactByUniqueIdentifier(contactId)
                    val phoneNumbers: List<String>

                    // A missing contact resets activeViewModel, fires GO_UP and emits the empty
                    // model.
                    if (bwContact == null) {
                        Log.i(LOG_TAG, "Broadworks contact not found for $contactId")
                        activeViewModel = ViewModel.empty
                        firePresenterEvent(Events.GO_UP)
                        return@map activeViewModel
                    } else {
                        // add contact phone numbers to the flat list of all numbers to search by
                        val phonesFromBroadworksContact = getPhonesFromBroadworksContact(bwContact)
                        phoneNumbers = phonesFromBroadworksContact.map { it.number }
                        loadCallHistoryForContactNumbers(phoneNumbers)
                        // History loading uses the display form of each number.
                        // broadworksContactMap then builds the holder list again from the contact.
                        broadworksContactMap(bwContact, commonNameFormatter, contactId)
                    }
                }
    }

    /**
     * Inside run, this is the formatted name string. That is why the presenter is referred to
     * explicitly as this@ContactDisplayPresenter, and why calleeUniqueName receives the name.
     */
    @VisibleForTesting
    fun broadworksContactMap(
            broadworksContact: BroadworksContact,
            commonNameFormatter: CommonNameFormatter,
            contactId: String): ViewModel {
        // The name is formatted from the first and last name fields only.
        return commonNameFormatter.formatNameForDisplay(
                broadworksContact.firstName,
                broadworksContact.lastName)
                .toString()
                .run {
                    // Unnamed arguments fill slots by position. In order they set the favorite
                    // no-op, add-to-address-book visible with its action, edit hidden and delete
                    // hidden, and later an empty web link and a hidden authorization button.
                    ViewModel(
                            contactId = contactId,
                            toolbarTitle = this,
                            toolbarDesc = "",
                            toggleFavoriteVisible = false,
                            toggleFavoriteIcon = 0,
                            { },
                            true,
                            { addToNativeAddressBook(broadworksContact) },
                            false,
                            { },
                            false,
                            { },
                            avatar = Avatar.None,
                            displayName = this,
                            displayNameDesc = broadworksContact.email,
                            presenceVisible = false,
                            presenceIcon = 0,
                            callButtonVisible = calculateCallButtonVisibility(),
                            callButtonEnabled = getPhonesFromBroadworksContact(broadworksContact).isNotEmpty() &&
                                    hasAnyActiveSipAccounts(),
                            callAction = { quickAccessCallOrVideo(QuickAccessAction.Audio, it) },
                            videoButtonVisible = calculateVideoButtonVisibility(),
                            videoButtonEnabled = getPhonesFromBroadworksContact(broadworksContact).isNotEmpty() &&
                                    hasAnyActiveVideoAccounts(),
                            videoAction = { quickAccessCallOrVideo(QuickAccessAction.Video, it) },
                            imButtonVisible = calculateImButtonVisibility(),
                            imButtonEnabled = hasSms() && getPhonesFromBroadworksContact(broadworksContact).isNotEmpty(),
                            imAction = {
                                val imPhones = getPhonesFromBroadworksContact(broadworksContact)
                                val imNumbers = imPhones.map { it.phoneNumber }
                                sendSms(imNumbers)
                            },
                            historyButtonEnabled = getPhonesFromBroadworksContact(broadworksContact).isNotEmpty(),
                            historyAction = {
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
                                    // The single holder's phoneNumber text is placed in the call
                                    // display info before startCall runs.
                                    val phone = phoneNumberHolders[0].phoneNumber
                                    callRequest.callConfig.callDisplayInfo.calleePhoneNumber(phone)
                                    startCall(phone, callRequest)
                                } else { // This condition is satisfied when the user clicks on a call button from the detail contact card
                                    // The dialer presenter may not exist, in which case the phone
                                    // list is always offered.
                                    val dialerPresenter: DialerFragmentPresenter? = mLazy.presentersFactory.tryToGetDialerPresenter()
                                    // After long click on phone button in dialer field -> call - immediately start this call without
                                    // proposing numbers again
                                    if (dialerPresenter != null && dialerPresenter.isDialerDialingNumber) {
                                        // typeToCallAll on the dialer presenter is used as the
                                        // target instead of any of the contact's numbers.
                                        startCall(dialerPresenter.typeToCallAll, callRequest)
                                    } else {
                                        // Transfer clickable list of phones
                                        val extData = Bundle()
                                        // The holders are copied into an ArrayList so they can be
                                        // stored as one Serializable value.
                                        extData.putSerializable(ContactDisplayFragment.CONTACT_PHONE_DATA, ArrayList(phoneNumberHolders))
                                        extData.putSerializable(ContactDisplayPresenter.ARG, callRequest.processExtData(extData))
                                        firePresenterEvent(Events.PHONE_SELECT, extData)
                                    }
                                }

                            },
                            phones = getPhonesFromBroadworksContact(broadworksContact),
                            emailAddresses = listOf(broadworksContact.email).filter { it.isNotEmpty() },
                            conferenceVisible = false,
                            conferenceLink = "",
                            conferenceAction = { },
                            webUrlVisible = false,
                            "",
                            webAction = { },
                            pttVisible = false,
                            pttAction = {},
                            false,
                            requestAuthAction = {}
                    )
                }
    }

    /**
     * Sends the LDAP entry to the edit screen in add mode, but only once WRITE_CONTACTS is
     * granted. A denial does nothing, and the explanation text is shown when the helper asks for
     * the permission.
     */
    private fun addToNativeAddressBook(ldapContactDataObject: LdapDirectoryDataItem) {
        Log.i(LOG_TAG, "Append LDAP contact to native handler")
        val extData = Bundle(3)
        extData.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        extData.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.LDAP)
        extData.putString("CONTACT_ID", ldapContactDataObject.uniqueIdentifier())
        // The permission helper receives a request code specific to LDAP, so its result can be
        // matched back to this path.
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.WRITE_CONTACTS,
                doOnPermissionGranted = { firePresenterEvent(Events.GO_TO_EDIT_SCREEN, extData) },
                doOnPermissionDenied = { },
                requestCode = PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_LDAP,
                explanationText = getString(R.string.tPermissionEditContactWriteExpl))
    }

    /**
     * This is the BroadWorks counterpart of the LDAP add. It uses the BROADWORKS contact type, the
     * contact's uniqueIdentifier and its own request code.
     */
    private fun addToNativeAddressBook(broadworksContact: BroadworksContact) {
        val extData = Bundle(3)
        extData.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        extData.putSerializable("ContactEditPresenter.CONTACT_TYPE",
                ContactEditPresenter.ContactType.BROADWORKS)
        extData.putString("CONTACT_ID", broadworksContact.uniqueIdentifier())

        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.WRITE_CONTACTS,
                doOnPermissionGranted = { firePresenterEvent(Events.GO_TO_EDIT_SCREEN, extData) },
                doOnPermissionDenied = { },
                requestCode = PERMISSION_REQUEST_CODE_WRITE_TO_CONTACTS_BW,
                explanationText = getString(R.string.tPermissionEditContactWriteExpl))
    }

    /**
     * Rebuilds the device-contact model whenever the address book changes, the name formatter
     * changes, the SIP buddy list changes or the favorites change.
     */
    private fun loadAndroidContact(contactId: String): Flowable<ViewModel> {
        // Change bursts within 200 ms become one signal. startWith comes after debounce, so the
        // first signal is emitted at once and the screen fills without waiting for a change.
        val contactChangeWithWindow = androidContactsChangeNotifier.flowable
                .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith(GenericSignal)

        // The destructured tuple ignores the change signal and the favorites value. Those sources
        // only trigger a rebuild, which re-reads the contact and the favorite state.
        return combineLatest(
                contactChangeWithWindow,
                contactNameFormatterHolder.flowable,
                sipBuddies.buddiesFlowable,
                favoritesApi.trackCurrentFavorites())
                .observeOn(Schedulers.computation())
                .map { (_, contactNameFormatter, allBuddies, _) ->
                    val contact = getContactById(contactId)
                    // contact may be null here, and the log then prints null as the name.
                    Log.d(LOG_TAG, "onNext: contact name: ${contact?.displayName}")

                    // Unlike the LDAP path, this branch returns the empty model as the value of
                    // the if expression rather than through return@map.
                    if (contact == null) { // contact not found
                        Log.i(LOG_TAG, "Android contact not found for $contactId")
                        activeViewModel = ViewModel.empty
                        firePresenterEvent(Events.GO_UP)
                        ViewModel.empty
                    } else {
                        // allPhoneNumbers is used unfiltered, so empty numbers also reach the
                        // history guard and are removed there as blanks.
                        val phoneNumbers = contact.allPhoneNumbers.map { it.number }
                        loadCallHistoryForContactNumbers(phoneNumbers)
                        androidContactMap(contact, contactNameFormatter, allBuddies, contactId)
                    }
                }
    }

    /**
     * The video button is shown whenever the video feature flag is on. Whether it is enabled is
     * decided separately by hasAnyActiveVideoAccounts.
     */
    private fun calculateVideoButtonVisibility(): Boolean {
        return settings.getBool(ESetting.FeatureVideo)
    }

    /**
     * The IM button is shown if either instant messaging or SMS is a licensed feature, even when
     * no account for it is active.
     */
    private fun calculateImButtonVisibility(): Boolean {
        return settings.getBool(ESetting.FeatureImps) || settings.getBool(ESetting.FeatureSms)
    }

    /**
     * This is true when any active IM account exists or SMS is usable, and it is used to enable
     * the button for roster buddies and Jabber entries.
     */
    private fun hasImOrSms(): Boolean {
        return hasIm() || hasSms()
    }

    /**
     * Counts accounts matching AccountsFilter.ACTIVE_IM. A single match is enough.
     */
    private fun hasIm(): Boolean {
        val activeIMAccounts =
            accounts.getAccounts(AccountsFilter.ACTIVE_IM)
        return activeIMAccounts.isNotEmpty()
    }

    /**
     * A null buddy yields false. Otherwise the buddy qualifies when its server equals the domain
     * of at least one active SIP IM account.
     */
    private fun hasSipIm(sipBuddy: SipBuddy?): Boolean {
        sipBuddy ?: return false
        val activeIMAccounts =
            accounts.getAccounts(AccountsFilter.ACTIVE_SIP_IM)
        // Server.tryCreateFromString parses each account's Domain setting, so an account with an
        // unparsable domain cannot match.
        return activeIMAccounts.any { account ->
            sipBuddy.key.server == Server.tryCreateFromString(account.getStr(EAccountSetting.Domain))
        }
    }

    /**
     * This decides whether chat is enabled for a device contact that has a matching SIP buddy.
     */
    private fun hasSipImOrSms(sipBuddy: SipBuddy): Boolean {
        return hasSipIm(sipBuddy) || hasSms()
    }

    /**
     * SMS needs both the global Sms setting and at least one active SMS account. Either one alone
     * returns false.
     */
    private fun hasSms(): Boolean {
        val activeAccounts =
            accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
        return settings.getBool(ESetting.Sms) && activeAccounts.isNotEmpty()
    }

    /**
     * This is used to enable the call button for every contact kind.
     */
    private fun hasAnyActiveSipAccounts(): Boolean {
        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isNotEmpty()
    }

    /**
     * The global video switch is checked first. After that, at least one active SIP account must
     * also have video enabled in its own settings.
     */
    private fun hasAnyActiveVideoAccounts(): Boolean {
        if (!settings.getBool(ESetting.VideoEnabled)) return false

        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP).any { account ->
            account.getBool(EAccountSetting.VideoEnabled)
        }
    }

    /**
     * Opens the edit screen for a device contact by its id with the CONTACTS type and the edit
     * action.
     */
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

    /**
     * Opens a SIP chat with the buddy if a registered SIP account with IM and presence serves the
     * buddy's domain. Otherwise it shows the no-active-account notice.
     */
    private fun sendSipBuddyIm(sipBuddy: SipBuddy) {
        // Four filters narrow the accounts: SIP type, IsIMPresence on, domain equal to the buddy's
        // server, and Registered state. Only whether any account remains matters.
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

            // The flag is set only when a conversation already exists for this buddy key.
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
            Log.i(TAG, "unable to send message, account is not registered")
        }
    }

    /**
     * Builds the device-contact model. A SIP buddy linked to the same contact id supplies presence
     * and SIP IM. The favorite state is read fresh on each build, and the toolbar offers favorite,
     * edit and delete.
     */
    fun androidContactMap(
        contact: Contact,
        contactNameFormatter: ContactNameFormatter,
        allBuddies: Collection<SipBuddy>,
        contactId: String
    ): ViewModel {
        val name = contactNameFormatter.formatNameForDisplay(contact).toString()
        // Only the first buddy whose contact id matches is used. Other buddies linked to the same
        // contact are ignored.
        val buddy = allBuddies.firstOrNull { it.contact.id == contact.id }
        val isDomainVisible = settings.getBool(ESetting.ShowUriDomain)
        // number follows the ShowUriDomain setting for display, while fullNumber always keeps the
        // number as stored.
        val phoneNumbers = contact.allPhoneNumbers.map {
            PhoneNumberHolder().apply {
                phoneNumber = it
                type = it.getSubTypeString(context)
                number = it.getNumber(isDomainVisible)
                fullNumber = it.getNumber()
            }
        }
        val onlineStatusText = buddy?.presence?.status?.getString(context) ?: ""
        val hasPhoneNumbers = contact.allPhoneNumbers.isNotEmpty()
        // An empty id becomes -1 for the favorites API. Any other id is parsed as an integer.
        val intId = if (contact.id.isEmpty()) -1 else contact.id.toInt()

        // The favorite state is read once per build. The favorites flowable in loadAndroidContact
        // triggers a rebuild after a change, and that rebuild swaps the icon and the action.
        val isFavorite = favoritesApi.isContactFavoriteByCurrentOwner(intId)
        val favoriteIcon = if (isFavorite) {
            R.drawable.btn_favorite_selected
        } else {
            R.drawable.btn_favorite_unselected
        }
        // The trailing Unit makes this lambda return Unit instead of the Job from launch, so both
        // branches fit the () -> Unit type of action. The add runs in a coroutine, and the notice
        // fires after it completes.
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

        // Removal runs synchronously and shows no notice. The trailing Unit again keeps the lambda
        // type () -> Unit.
        val removeFavoriteAction = {
            favoritesApi.removeFavorite(intId)
            Unit
        }

        // The toggle performs the opposite of the current state: remove when the contact is a
        // favorite, add when it is not.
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

        // History for device contacts opens the call history screen with the contact id and the
        // formatted name, instead of the phone chooser used by the roster and LDAP paths.
        val callHistoryAction = {
            val bundle = Bundle()
            bundle.putString("CONTACT_ID", contact.id)
            bundle.putString("CONTACT_NAME", name)
            firePresenterEvent(Events.SHOW_CALL_HISTORY, bundle)
        }

        // The subtitle is the company if it is non-empty, else the first email, else empty. For
        // example, a blank company with emails a@x and b@x shows a@x.
        val supplementaryInfo = contact.company?.takeIf { it.isNotEmpty() }
            ?: contact.emails.firstOrNull()?.email
            ?: ""

        val showOnlineStatus = buddy?.presence != null
        val onlineStatusIcon = buddy?.presence?.status?.iconResourceId ?: 0
        val isCallable = calculateCallButtonVisibility()
        val isCallEnabled = contact.allPhoneNumbers.isNotEmpty() && hasAnyActiveSipAccounts()

        val isVideoVisible = calculateVideoButtonVisibility()
        val isVideoCallable = contact.allPhoneNumbers.isNotEmpty() && hasAnyActiveVideoAccounts()

        val isChatVisible = calculateImButtonVisibility()
        // With a matching buddy, chat is enabled by SIP IM on the buddy's domain or by SMS.
        // Without one, it needs SMS and at least one number.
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
                // Earlier positional slots pass hasPhoneNumbers as toggleFavoriteVisible, so the
                // favorite toggle shows only for contacts with a number. Edit and delete are
                // visible and add-to-address-book is hidden. This call lambda uses the model's
                // phones, which were filtered to non-empty numbers.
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
                // SIP IM requires both the IM flow and a linked buddy. Otherwise SMS is used.
                if (calculateImActionFlow() == ImActionFlow.IM && buddy != null) {
                    sendSipBuddyIm(buddy)
                } else {
                    // This uses the unfiltered phoneNumbers list, not the filtered phones stored
                    // in the model.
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

    /**
     * Looks up an existing conversation whose participant key is derived from the buddy key, and
     * returns null when none exists.
     */
    private fun getConversation(buddyKey: String): ImConversationData? = imData.getConversationByParticipants(Participant(buddyKey).key)
    /**
     * sendXmppBuddyIm checks only that the buddy's account exists, not its registration state.
     */
    private fun sendXmppBuddyIm(xmppBuddy: XmppBuddy) {
        if (accounts.getAccount(xmppBuddy.key.getAccountIdentifier()) == null) {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            return
        }
        val bundle = Bundle()

        bundle.putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(xmppBuddy)))
        bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        if (getConversation(BuddyKeyUtils.getNewBuddyKey(xmppBuddy)) != null) {
            bundle.putBoolean("SELECT_KEY_CONVERSATION_ID", true)
        }

        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    /**
     * Removal runs inside offloadLightWork, and the result picks either the deleted notice or the
     * cannot-delete notice.
     */
    private fun deleteContact(contactId: String) {
        offloadLightWork {
            if (contactManager.removeContact(contactId)) {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
            } else {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))
            }
        }
    }

    /**
     * Handles a number picked from the list. A roster buddy matched by contactId goes to the XMPP
     * paths. Any other contact goes to phoneSelectedGeneric.
     */
    fun phoneSelectFlow(phone: ContactDisplayPresenter.PhoneNumberHolder, contactDisplayName: String, contactId: String) {
        // The lookup compares buddyKey with contactId, so for non-roster contacts this normally
        // finds nothing.
        val xmppBuddy = xmppBuddies.getAllBuddies().find { it.buddyKey == contactId }
        if (xmppBuddy != null) {
            // -999 is the softphone subtype
            if (teams.isBuddyFromTeam(xmppBuddy) && PhoneNumber.SUBTYPE_SOFTPHONE == phone.phoneNumber.subType) {
                // A team buddy's softphone is dialed through the hardwired account instead of the
                // best account for the number.
                softphoneSelectedHardwairedSpecific(xmppBuddy, phone.number)
            } else {
                phoneSelectedXmpp(xmppBuddy, phone.phoneNumber)
            }
        } else {
            // Non-roster contacts go through the full account and call-decision logic.
            phoneSelectedGeneric(phone, contactDisplayName)
        }
    }

    /**
     * Produces up to three holders, in the order extension (softphone), work number and mobile.
     * Holders whose display number is empty are dropped.
     */
    private fun getPhonesFromBroadworksContact(bwContactData: BroadworksContact): List<PhoneNumberHolder> {
        fun create(subType: Int, number: String?, @StringRes label: Int): PhoneNumberHolder {
            return PhoneNumberHolder().apply {
                this.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number.orEmpty())
                this.type = context.getString(label)
                this.number = PhoneNumber.getNumber(number.orEmpty(), settings.getBool(ESetting.ShowUriDomain))
                this.fullNumber = number.orEmpty()
            }
        }

        // The filter checks the display form of each number, which depends on the ShowUriDomain
        // setting at build time.
        return listOf(
            create(PhoneNumber.SUBTYPE_SOFTPHONE, bwContactData.extension, R.string.tPhoneTypeSoftphone),
            create(Phone.TYPE_WORK, bwContactData.number, R.string.tPhoneTypeWork),
            create(Phone.TYPE_MOBILE, bwContactData.mobileNumber, R.string.tPhoneTypeMobile)
        ).filter { it.number.isNotEmpty() }
    }

    /**
     * Produces up to seven holders in a fixed order. Business and office numbers both carry
     * TYPE_WORK and the Work label, so two entries can look alike.
     */
    private fun getPhonesFromLdapContact(ldapContactDataObject: LdapDirectoryDataItem): List<PhoneNumberHolder> {
        fun create(subType: Int, number: String?, @StringRes label: Int): PhoneNumberHolder {
            return PhoneNumberHolder().apply {
                this.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number.orEmpty())
                this.type = context.getString(label)
                this.number = PhoneNumber.getNumber(number.orEmpty(), settings.getBool(ESetting.ShowUriDomain))
                this.fullNumber = number.orEmpty()
            }
        }

        // Null fields become empty strings through orEmpty before filtering.
        return listOf(
            create(Phone.TYPE_MOBILE, ldapContactDataObject.mobile, R.string.tPhoneTypeMobile),
            create(Phone.TYPE_HOME, ldapContactDataObject.homePhoneNumber, R.string.tHome),
            create(Phone.TYPE_WORK, ldapContactDataObject.businessPhoneNumber, R.string.tPhoneTypeWork),
            create(Phone.TYPE_FAX_HOME, ldapContactDataObject.fax, R.string.tHomeFax),
            create(Phone.TYPE_PAGER, ldapContactDataObject.pager, R.string.tPager),
            create(Phone.TYPE_WORK, ldapContactDataObject.officePhoneNumber, R.string.tPhoneTypeWork),
            create(PhoneNumber.SUBTYPE_SOFTPHONE, ldapContactDataObject.softphone, R.string.tPhoneTypeSoftphone)
        ).filter { it.number.isNotEmpty() }
    }

    /**
     * Every vCard phone gets the TYPE_WORK subtype, whatever its vCard type. The label comes from
     * the first vCard type, or Cell when none is given. A softphone, if present, is added last and
     * is never preferred.
     */
    private fun getPhonesItemFromVcard(vCard: VCard): List<PhoneNumberHolder> {
        fun create(subType: Int, number: String?, @StringRes label: Int, preferred: Boolean = false): PhoneNumberHolder {
            // For example, a Work label with a preferred text of "Preferred:" becomes "Work
            // (preferred)". When the cleaned preferred text is empty, the label stays unchanged.
            var typeStr = context.getString(label)

            if (preferred) {
                val preferred = context.getString(R.string.tPreferred).replace(":", "").trim().lowercase(Locale.ROOT)
                if (preferred.isNotEmpty()) {
                    typeStr = "$typeStr ($preferred)"
                }
            }

            return PhoneNumberHolder().apply {
                this.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number.orEmpty())
                this.type = typeStr
                // vCard numbers are always displayed with their domain, unlike the LDAP and
                // BroadWorks lists, which follow ShowUriDomain.
                this.number = PhoneNumber.getNumber(number.orEmpty(), true)
                this.fullNumber = number.orEmpty()
                this.isPreferred = preferred
            }
        }

        val list = ArrayList<PhoneNumberHolder>()
        // isPreferred set here is the only place a holder becomes preferred, and
        // quickAccessCallOrVideo relies on it to call without asking.
        vCard.phoneList.forEach { (number, types, preferred) ->
            (types.firstOrNull() ?: VCardPhoneNumber.Type.Cell).let { type ->
                list += create(Phone.TYPE_WORK, number, type.stringRes, preferred)
            }
        }
        // The softphone entry uses SUBTYPE_SOFTPHONE, which routes single-number quick calls to a
        // domain-matched account.
        val softphone = vCard.softphone
        if (softphone.isNotEmpty()) {
            list += create(PhoneNumber.SUBTYPE_SOFTPHONE, softphone, R.string.tPhoneTypeSoftphone)
        }
        return list
    }

    /**
     * Chooses how to act on one picked number: reject it, dial at once, open the dialer for
     * confirmation, show the phone chooser, or report the controller's last error.
     */
    fun phoneSelectedGeneric(phone: ContactDisplayPresenter.PhoneNumberHolder, contactDisplayName: String) {
        val phoneNumber = phone.phoneNumber
        val bestAccount = PhoneNumberActionsUtils.getBestAccount(phoneNumber.number)
        // This notice does not end the method. The checks below still run with a null bestAccount.
        if (bestAccount == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
        }
        // A custom-labelled number whose label equals the SMS text counts as SMS-only. It requires
        // an SMS-capable best account and the global Sms setting.
        if (phoneNumber.mainType == PhoneNumber.MainType.PHONE_NUMBER && phoneNumber.isCustom) {
            if (phoneNumber.subtypeLabel == getString(R.string.tSMS)) {
                if (bestAccount == null || !bestAccount.getBool(EAccountSetting.IsSMS) || !settings.getBool(ESetting.Sms)) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
                    return
                }
            }
        }
        // Without native dialer fallback, a missing or unregistered account stops here. With
        // fallback on, callDecisionHandler may run with a null account.
        if (!settings.getBool(ESetting.FeatureNativeDialerFallback) && (bestAccount == null || bestAccount.state != ERegistrationState.Registered)) {
            // we have to stay in contacts screen
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount))
        } else {
            // callDecisionHandler may already have placed the call when it returns AUTO_CALL or
            // ERROR.
            val callDecisionResult = callDecisionHandler(bestAccount, phoneNumber, contactDisplayName)

            when (callDecisionResult) {
                // AUTO_CALL means the call was already started inside callDecisionHandler.
                AutoCallOrPrompt.CALL_RESULT_AUTO_CALL -> { // nothing to do here
                }
                // CONFIRM hands the raw number to the dialer, where the user places the call.
                AutoCallOrPrompt.CALL_RESULT_CONFIRM -> {
                    Bundle(1).apply {
                        putString("KEY_DIAL_NUMBER", phoneNumber.number)
                        firePresenterEvent(Events.SHOW_DIALER, this)
                    }
                }
                // PROMPT opens the chooser with the best account id, or -1 when there is none.
                AutoCallOrPrompt.CALL_RESULT_PROMPT -> {
                    Bundle(5).apply {
                        putInt("KEY_SELECTED_ACCOUNT", bestAccount?.id ?: -1)
                        putString("KEY_CONTACT_NAME", contactDisplayName)
                        putParcelableArrayList("KEY_PHONE_NUMBER", arrayListOf(phoneNumber))
                        putString("SOURCE_PATH", SOURCE_PATH)
                        firePresenterEvent(Events.PHONE_SELECT, this)
                    }
                }
                // ERROR shows the phone controller's last error description, which may be null.
                AutoCallOrPrompt.CALL_RESULT_ERROR -> {
                    firePresenterEvent(Events.SHOW_INFO_LONG, phoneCtrl.lastError?.description)
                }
            }
        }
    }

    /**
     * Conditions are checked in order, and the first match wins. For example, with single touch
     * on, no prefix, no transfer, no SMS and one active SIP account: AlwaysOfferVideo on a
     * video-capable account starts video, video without AlwaysOfferVideo prompts, and a plain
     * account calls directly or asks for confirmation.
     */
    private fun callDecisionHandler(
        account: Account?,
        phoneNumber: PhoneNumber,
        displayName: String?
    ): AutoCallOrPrompt {
        // Softphone numbers and SIP addresses keep their form. Every other number is sanitized by
        // Validator before dialing.
        var number = phoneNumber.number
        if (phoneNumber.subType != PhoneNumber.SUBTYPE_SOFTPHONE && phoneNumber.mainType != PhoneNumber.MainType.SIP_ADDRESS) {
            number = Validator.getSanitizedPhoneNumber(number)
        }

        val singleTouch = settings.getBool(ESetting.SingleTouchtoCall)
        val prefixCalling = settings.getBool(ESetting.FeatureCustomPrefixCalling) && settings.getBool(ESetting.CustomPrefixCallingEnabled)
        val transferHidden = BriaGraph.guiVisibilityStore.getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden
        // A warm transfer applies when exactly one call is in progress on this same account and
        // transfer is neither hidden nor disabled.
        val warmTransferRequested = phoneCtrl.callCount == 1 &&
                phoneCtrl.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall &&
                !transferHidden &&
                phoneCtrl.callListCopy[0].account == account && !settings.getBool(ESetting.DisableCallTransfer)
        // isSmsAccount requires the account's IsSMS flag and the global Sms setting.
        val isSmsAccount = account != null && account.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms)
        // Any SmsApi account with IsSMS counts, regardless of its registration state.
        val hasSmsApiAccount = accounts.getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }.any()
        val atLeastOneSmsAccount = isSmsAccount || hasSmsApiAccount
        // This is true for a null account or exactly one active SIP account. With two or more
        // active SIP accounts, the user is prompted.
        val atLastOneSipAccount = account == null || accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size == 1
        // shouldAutoCallVideo and shouldOfferPhoneChooser differ only in AlwaysOfferVideo, so a
        // video-capable account always leads to one of them.
        val shouldAutoCallVideo =
            account != null && canUseVideoWithAccount.invoke(account) && account.getBool(
                EAccountSetting.AlwaysOfferVideo
            )

        val shouldOfferPhoneChooser =
            account != null && canUseVideoWithAccount.invoke(account) && !account.getBool(
                EAccountSetting.AlwaysOfferVideo
            )

        val confirmDialing: Boolean = settings.getBool(ESetting.FeatureConfirmDialing)

        // Each of the four conditions forces the chooser: disabled single touch, prefix calling, a
        // pending transfer or SMS availability.
        return when {
            !singleTouch || prefixCalling || warmTransferRequested || atLeastOneSmsAccount -> AutoCallOrPrompt.CALL_RESULT_PROMPT
            shouldAutoCallVideo -> {
                val result = phoneCtrl.callVideo(number, account, displayName, SOURCE_PATH)
                if (result) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL else AutoCallOrPrompt.CALL_RESULT_ERROR
            }
            shouldOfferPhoneChooser -> AutoCallOrPrompt.CALL_RESULT_PROMPT
            !atLastOneSipAccount -> AutoCallOrPrompt.CALL_RESULT_PROMPT
            else -> if (confirmDialing) {
                AutoCallOrPrompt.CALL_RESULT_CONFIRM
            } else {
                val result = phoneCtrl.call(number, account, displayName, CallData.ECallType.Generic, SOURCE_PATH)
                if (result) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL else AutoCallOrPrompt.CALL_RESULT_ERROR
            }
        }
    }

    /**
     * switchQuickAccessActionToCallType turns SMS into AudioCall, so SMS reaches call paths only
     * as a mode hint for the chooser.
     */
    enum class QuickAccessAction {
        Audio,
        Video,
        SMS
    }

    /**
     * callNumber maps each value to one controller call: call, prefixCall or callVideo.
     */
    enum class CallType {
        AudioCall,
        PrefixCall,
        VideoCall
    }

    /**
     * This is the outcome of callDecisionHandler, which phoneSelectedGeneric turns into an event
     * or nothing.
     */
    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL,
        CALL_RESULT_ERROR,
        CALL_RESULT_PROMPT,
        CALL_RESULT_CONFIRM
    }

    /**
     * PhoneNumberHolder is one displayable phone entry. Every builder in this class fills all of
     * its fields.
     */
    class PhoneNumberHolder {
        /**
         * fullNumber is the number as stored, used for domain lookups and single-number calls.
         */
        var fullNumber: String = ""
        /**
         * number is the display form, possibly without the domain. It is used for filtering,
         * history keys, and preferred or softphone calls.
         */
        var number: String = ""
        /**
         * type is the localized label shown next to the number, possibly with the preferred
         * suffix.
         */
        var type: String = ""

        /**
         * Only vCard holders can be preferred. Holders for Android, LDAP and BroadWorks contacts
         * keep false.
         */
        var isPreferred: Boolean = false

        /**
         * Reading phoneNumber before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var phoneNumber: PhoneNumber
    }

    /**
     * calculateImActionFlow returns this value, and the im actions branch on it.
     */
    enum class ImActionFlow {
        IM,
        SMS
    }

    /**
     * Converts a string list to JSON and back with one shared Gson instance.
     */
    object BundleSerializer {
        private val gson = Gson()

        fun serializeStringList(list: List<String>) : String {
            return gson.toJson(list)
        }

        fun deserializeStringList(serializedList : String) : List<String> {
            // The anonymous TypeToken subclass keeps the List<String> element type, so Gson builds
            // a list of strings.
            return gson.fromJson(serializedList, object : TypeToken<List<String>>(){}.type)
        }
    }

    /**
     * The account is picked from the number. No account means a short notice and no call.
     */
    fun phoneSelectedXmpp(xmppBuddy: XmppBuddy, phoneNumber: PhoneNumber) {
        val account = PhoneNumberActionsUtils.getBestAccount(phoneNumber.number)
        if (account == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
            return
        }
        call(xmppBuddy.formattedNames.nameForDisplay, phoneNumber, account)
    }

    /**
     * Either shows the phone actions dialog in Basic mode or, when single touch applies to this
     * account, dials at once.
     */
    private fun call(displayName: String, phoneNumber: PhoneNumber, account: Account) {
        if (!singleTouchToCallHelper.shouldCallOnSingleTouch(account)) {
            showPhoneItemActionsDialog(displayName, arrayListOf(phoneNumber), account)
        } else {
            // Single-touch dialing always prefers video when the account allows it.
            val callType = if (canUseVideoWithAccount(account)) CallType.VideoCall else CallType.AudioCall

            callNumber(
                displayName,
                phoneNumber.number,
                callType,
                account
            )
        }
    }

    /**
     * callNumber is shared by the XMPP, softphone and quick-access paths. It reports a failed
     * controller call as a long notice.
     */
    private fun callNumber(
        displayName: String,
        number: String,
        callType: CallType,
        account: Account
    ) {
        // Numbers that sanitize to empty are rejected here with a notice, so the phone controller
        // never gets an empty target. A SIP address stored with its scheme is called as stored.
        val sanitizedPhoneNumber = if (number.startsWith("sip:", true)) number else Validator.getSanitizedPhoneNumber(number)
        if (TextUtils.isEmpty(sanitizedPhoneNumber)) {
            Log.i(TAG, "Invalid number dialed")
            firePresenterEvent(
                Events.SHOW_INFO_SHORT,
                getString(R.string.tInvalidNumberDialed)
            )
            return
        }

        // Each branch returns whether the controller accepted the call.
        val result = when (callType) {
            CallType.AudioCall -> phoneCtrl.call(
                sanitizedPhoneNumber,
                account,
                displayName,
                SOURCE_PATH
            )
            CallType.PrefixCall -> phoneCtrl.prefixCall(
                sanitizedPhoneNumber,
                account,
                displayName,
                SOURCE_PATH
            )
            CallType.VideoCall -> phoneCtrl.callVideo(
                sanitizedPhoneNumber,
                account,
                displayName,
                SOURCE_PATH
            )
        }

        // The description comes from the controller's last error and may be null.
        if (!result) {
            firePresenterEvent(
                Events.SHOW_INFO_LONG,
                phoneCtrl.getLastError()?.getDescription()
            )
        }
    }

    /**
     * Opens the phone chooser for the given numbers. Account, name, source, mode and action travel
     * in the bundle, with Basic mode and audio as defaults.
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

    /**
     * Calls a team buddy's softphone through the first account marked Hardwired, whatever its
     * registration state.
     */
    fun softphoneSelectedHardwairedSpecific(xmppBuddy: XmppBuddy, softphone: String) {
        // The predicate selects by the Hardwired flag alone.
        val account = accounts.getAccount {
            it.getBool(
                EAccountSetting.Hardwired
            )
        }
        if (account == null) {
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
            return
        }

        // A new softphone PhoneNumber is built from the raw string instead of reusing the picked
        // holder.
        call(
            xmppBuddy.formattedNames.nameForDisplay,
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SUBTYPE_SOFTPHONE, softphone),
            account
        )
    }

    /**
     * Quick call or video from the header buttons. Empty phones do nothing. A single softphone
     * uses a domain-matched account, a single other number uses the primary account, and several
     * numbers call the first preferred one or show the chooser in QuickAccess mode.
     */
    fun quickAccessCallOrVideo(quickAccessAction: QuickAccessAction, model: ViewModel) {
        if (model.phones.isEmpty()) {
            return
        }

        val primaryAccount = accounts.primaryAccount

        // The size is checked on the model's phones, which for Android contacts exclude empty
        // numbers.
        if (model.phones.size == 1) {
            // The account is looked up by the domain part of the full softphone number.
            if (model.phones.first().phoneNumber.subType == PhoneNumber.SUBTYPE_SOFTPHONE) {
                val account = accounts.getAccount(AccountsFilter.DOMAIN(
                    SipAddressUtils.getDomain(model.phones.first().fullNumber)
                ))
                // A domain match that is disabled or missing falls back to the primary account.
                val acc = if (account?.isEnabled == true) account else primaryAccount

                if (acc == null) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
                    return
                }

                if (quickAccessAction == QuickAccessAction.Video && !canUseVideoWithAccount(acc)) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tVideoNotAvailablePrimaryAccount))
                    return
                }

                // The softphone call dials the display number, while the non-softphone branch
                // below dials fullNumber.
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

                if (quickAccessAction == QuickAccessAction.Video && !canUseVideoWithAccount(primaryAccount)) {
                    firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tVideoNotAvailablePrimaryAccount))
                    return
                }

                // The primary account is required here, and there is no per-number account choice.
                callNumber(
                    model.displayName,
                    model.phones.first().fullNumber,
                    switchQuickAccessActionToCallType(quickAccessAction),
                    primaryAccount
                )
            }
        } else {
            // With several numbers, a missing primary account stops before any preferred lookup.
            if (primaryAccount == null) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveAccount))
                return
            }
            // Only the first preferred holder is called. Return exits the whole method, not just
            // the forEach lambda.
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
            // No preferred number means the user picks one. The chooser receives the PhoneNumber
            // objects and the requested action.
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
     * Both Audio and SMS map to AudioCall, and only Video maps to VideoCall.
     */
    fun switchQuickAccessActionToCallType(action: QuickAccessAction) : CallType {
        return when { 
            action == QuickAccessAction.Audio -> CallType.AudioCall
            action == QuickAccessAction.Video -> CallType.VideoCall
            else -> CallType.AudioCall
        }
    }

    /**
     * IM wins whenever an active IM account exists. SMS is chosen only with SMS and no IM, and
     * with neither, IM is returned. For example, hasIm false and hasSms true gives SMS.
     */
    fun calculateImActionFlow() : ImActionFlow {
        return when {
            hasSms() && hasIm() -> ImActionFlow.IM
            hasIm() -> ImActionFlow.IM
            hasSms() -> ImActionFlow.SMS
            else -> ImActionFlow.IM
        }
    }

    /**
     * An empty list does nothing. One number opens an SMS conversation directly, and several open
     * the chooser in SMS mode.
     */
    private fun sendSms(phoneNumbers: List<PhoneNumber>) {
        if (phoneNumbers.isEmpty()){
            return
        }

        // The first Registered SIP or SmsApi account with IsSMS is used.
        val smsAccount = accounts.getAccounts()
            .filter { it.type in setOf(EAccountType.Sip, EAccountType.SmsApi) }
            .filter { it.getBool(EAccountSetting.IsSMS) }
            .firstOrNull { it.getState()== ERegistrationState.Registered }

        // Because the account filter already requires Registered, a null account is what leads to
        // the no-accounts notice here.
        if (phoneNumbers.size == 1) {
            if (smsAccount?.getState() == ERegistrationState.Registered) {
                val bundle = Bundle().apply {
                    this.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", smsAccount.getIdentifier())
                    val number: String = phoneNumbers.first().number
                    val sipNumbers = ArrayList<String>()
                    // For SmsApi accounts, the dial plan is applied first. The result is written
                    // into the PhoneNumber object itself before the number is sanitized.
                    if (smsAccount.type == EAccountType.SmsApi) {
                        // This assignment changes the PhoneNumber shared with the holder that
                        // supplied it.
                        phoneNumbers.first().number = DialPlanHelper.applyDialPlan(number, smsAccount)
                        sipNumbers.add(
                            ImpsUtils.getSanitizedSMSNumber(
                                phoneNumbers.first(),
                                smsAccount
                            )
                        )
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
            // For several numbers, a missing SMS account shows the notice instead of the chooser.
            if (smsAccount == null){
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
                return
            }
            // The chooser receives an empty display name and the SMS quick-access action.
            showPhoneItemActionsDialog(
                "",
                phoneNumbers as ArrayList<PhoneNumber>,
                smsAccount,
                PhoneNumberActionsPresenter.Mode.QuickAccess,
                QuickAccessAction.SMS
            )
        }

    }

    /**
     * Returns true, so the call button is visible for every contact kind. Whether it is enabled is
     * decided per kind.
     */
    private fun calculateCallButtonVisibility() : Boolean {
        return true
    }

    /**
     * Set from the view in onViewCreate when the view implements the marker interface, and cleared
     * in onViewDestroyed.
     */
    private var animatorListener: IContactDisplayAnimatorListener? = null

    /**
     * The view reads this listener. Only the presenter or setNullableViewListener can replace it.
     */
    var viewListener: IContactDisplayViewListener? = null
        private set

    /**
     * Installs the default listener, which routes each click to the matching lambda on the model
     * the view passes back.
     */
    private fun onPresenterCreate() {

        // In every callback, a null model throws IllegalArgumentException in debug builds and is
        // ignored in release builds. The pos argument of call and video is not used.
        viewListener = object : IContactDisplayViewListener {
            override fun onVideoButtonClick(model: ViewModel?, pos: Int) {
                if (model != null) model.videoAction(model)
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onCallButtonClick(model: ViewModel?, pos: Int) {
                if (model != null) model.callAction(model)
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onIMButtonClick(model: ViewModel?) {
                if (model != null) model.imAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onCallHistoryButtonClicked(model: ViewModel?) {
                if (model != null) model.historyAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onDeleteClicked(model: ViewModel?) {
                if (model != null) model.deleteAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onEditClicked(model: ViewModel?) {
                if (model != null) model.editAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onRequestAuthClicked(model: ViewModel?) {
                if (model != null) model.requestAuthAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onToggleFavoriteClicked(model: ViewModel?) {
                if (model != null) model.toggleFavoriteAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onAddToNativeABClicked(model: ViewModel?) {
                if (model != null) model.addToNativeAddressBookAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onConferenceClicked(model: ViewModel?) {
                if (model != null) model.conferenceAction(model.conferenceLink)
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onWebClicked(model: ViewModel?) {
                if (model != null) model.webAction(model.webUrlLink)
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }

            override fun onPushToTalkButtonClicked(model: ViewModel?) {
                if (model != null) model.pttAction()
                else if (BuildConfig.DEBUG) throw IllegalArgumentException()
            }
        }
    }

    /**
     * A null listener is ignored in release builds and throws in debug builds, so the current
     * listener is kept.
     */
    fun setNullableViewListener(viewListener: IContactDisplayViewListener?) {
        if (viewListener != null) {
            this.viewListener = viewListener
        } else if (BuildConfig.DEBUG) throw IllegalArgumentException()
    }

    /**
     * Only views implementing the marker interface are kept, and others leave the field unchanged.
     */
    override fun onViewCreate(view: View, savedInstanceState: Bundle?) {
        super.onViewCreate(view, savedInstanceState)
        (view as? IContactDisplayAnimatorListener)?.let {
            animatorListener = it
        }
    }

    /**
     * Clearing the reference on view destruction keeps the presenter from holding a destroyed
     * view.
     */
    override fun onViewDestroyed(viewKey: String) {
        super.onViewDestroyed(viewKey)
        animatorListener = null
    }

    /**
     * The view calls these with the model it currently shows.
     */
    interface IContactDisplayViewListener {
        fun onToggleFavoriteClicked(model: ViewModel?)
        fun onAddToNativeABClicked(model: ViewModel?)
        fun onEditClicked(model: ViewModel?)
        fun onDeleteClicked(model: ViewModel?)
        fun onVideoButtonClick(model: ViewModel?, pos: Int)
        fun onCallButtonClick(model: ViewModel?, pos: Int)
        fun onIMButtonClick(model: ViewModel?)
        fun onCallHistoryButtonClicked(model: ViewModel?)
        fun onRequestAuthClicked(model: ViewModel?)
        fun onConferenceClicked(model: ViewModel?)
        fun onWebClicked(model: ViewModel?)
        fun onPushToTalkButtonClicked(model: ViewModel?)
    }

    /**
     * This marker has no members. Being implemented by the view is what matters.
     */
    interface IContactDisplayAnimatorListener

    /**
     * Equality of this data class includes the lambda fields, so two models with equal data but
     * separate lambda instances are not equal.
     */
    // State and actions for the contact display screen.
    data class ViewModel(
        val contactId: String,

        val toolbarTitle: String,
        val toolbarDesc: String,

        val toggleFavoriteVisible: Boolean,
        @DrawableRes val toggleFavoriteIcon: Int,
        val toggleFavoriteAction: () -> Unit,

        val addToNativeAddressBookVisible: Boolean,
        val addToNativeAddressBookAction: () -> Unit,

        val editVisible: Boolean,
        val editAction: () -> Unit,

        val deleteVisible: Boolean,
        val deleteAction: () -> Unit,

        val avatar: Avatar,
        val displayName: String,
        val displayNameDesc: String,

        val presenceVisible: Boolean,
        @DrawableRes val presenceIcon: Int,

        val callButtonVisible: Boolean,
        val callButtonEnabled: Boolean,
        val callAction: (ViewModel) -> Unit,

        val videoButtonVisible: Boolean,
        val videoButtonEnabled: Boolean,
        val videoAction: (ViewModel) -> Unit,

        val imButtonVisible: Boolean,
        val imButtonEnabled: Boolean,
        val imAction: () -> Unit,

        val historyButtonEnabled: Boolean,
        val historyAction: () -> Unit,

        val phones: List<PhoneNumberHolder>,
        val emailAddresses: List<String>,

        val conferenceVisible: Boolean,
        val conferenceLink: String,
        val conferenceAction: (link: String) -> Unit,

        val webUrlVisible: Boolean,
        val webUrlLink: String,
        val webAction: (link: String) -> Unit,

        val pttVisible: Boolean,
        val pttAction: () -> Unit,

        val requestAuthVisible: Boolean,
        val requestAuthAction: () -> Unit
    ) {

        companion object {
            /**
             * ViewModel.empty is the placeholder emitted after GO_UP. Every flag is false, every
             * action is a no-op, the lists are empty, and the icons are the normal favorite and
             * offline presence drawables.
             */
            val empty: ViewModel = ViewModel(
                "",
                "",
                "",
                false,
                R.drawable.ic_favorite_normal_24dp,
                { },
                false,
                { },
                false,
                { },
                false,
                { },
                Avatar.None,
                "",
                "",
                false,
                R.drawable.ic_contact_status_indicator_offline,
                false,
                false,
                {},
                false,
                false,
                {},
                false,
                false,
                {},
                false,
                {},
                listOf<PhoneNumberHolder>(),
                listOf<String>(),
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
}
