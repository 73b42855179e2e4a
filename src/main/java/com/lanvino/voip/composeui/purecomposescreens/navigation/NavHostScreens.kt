/*
 * Composable destinations for the primary nav host, most of them built on PlainScreen: dialer,
 * contacts, messaging, history, settings, join room, conversation, room members and per-contact
 * call history, plus title-only stubs. Screens read app state straight from BriaGraph, turning Rx
 * streams into Flows collected as Compose state, and take their arguments from the Bundle the host
 * passes. A tap either navigates within the given NavHostController, hands a page to the secondary
 * pane, opens a route through openPrimaryRoute, or starts an Activity. The join-room and
 * room-members screens get their view models scoped to the activity.
 */
package com.lanvino.voip.composeui.purecomposescreens.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.text.format.DateUtils
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.lanvino.common.androidcontacts.ContactsDB
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.composeui.accessories.PlainScreen
import com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.ComposeSettings
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.joinroom.ComposeJoinRoomToolbar
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.joinroom.ComposeJoinRoomViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members.ComposeRoomMembersToolbar
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members.ComposeRoomMembersViewModel
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme
import com.lanvino.voip.ui.main.calllog.master.broadworks.BroadWorksCallLogActivity
import com.lanvino.voip.ui.main.contacts.ContactDisplayFragment
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ContactKind
import com.lanvino.voip.ui.main.contacts.openPrimaryRoute
import com.lanvino.voip.ui.main.contacts.tabscreen.BWDirectoryTabActivity
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapDirectoryTabActivity
import com.lanvino.voip.ui.shared.pickers.SmsPickerActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.rx2.asFlow

// The screens of the primary nav host. Each shows its title and what it is handed.

private val ICON_SIZE = 28.dp

/** The dialer: the number [bundle] hands it (KEY_DIAL_NUMBER) or the user types, its call, and the new voicemail count. */
@Composable
fun DialerScreen(mainViewModel: ComposeMainViewModel, bundle: Bundle?) = PlainScreen(ComposeScreens.ComposeDialerScreen.label) {
    // The context is captured during composition so the Call tap can show a toast.
    val context = LocalContext.current
    // remember keeps the typed text across recompositions. The bundle's KEY_DIAL_NUMBER only seeds
    // the first composition, so a later bundle does not replace what is on screen. A missing
    // bundle or key starts the field empty.
    var number by remember { mutableStateOf(bundle?.getString("KEY_DIAL_NUMBER").orEmpty()) }
    // remember keeps one Flow built from the observable, so recomposition does not subscribe
    // again. None is shown until the first count arrives.
    val voicemail by remember { BriaGraph.mwi.getTotalCountOfNewMessagesObservableWithInitialValue().asFlow() }.collectAsState(Mwi.MessageCount.None)
    TextField(number, { number = it })
    // "dialer" is passed to phoneCtrl.call as the source path of this call.
    Link(stringResource(R.string.tCall)) { callAsDialed(context, number, "dialer") }
    // Exactly shows the count, Some shows only a waiting note, and None shows nothing.
    when (val count = voicemail) {
        is Mwi.MessageCount.Exactly -> Text(stringResource(R.string.tVoicemailCount, count.value), color = ComposeApplicationTheme.colors.onPrimary)
        Mwi.MessageCount.Some -> Text(stringResource(R.string.tVoicemailWaiting), color = ComposeApplicationTheme.colors.onPrimary)
        Mwi.MessageCount.None -> {}
    }
}

/** Calls [number], sanitised where that leaves a number, else as given; a toast tells why a call can't be placed. */
fun callAsDialed(context: Context, number: String, sourcePath: String) {
    // If sanitising leaves an empty string, the raw text is dialled as typed instead.
    val dialed = Validator.getSanitizedPhoneNumber(number).ifEmpty { number }
    // A false result means the call was not placed. The toast then shows lastError's description
    // for as long as Toast.LENGTH_LONG allows.
    if (!BriaGraph.phoneCtrl.call(dialed, null, null, CallData.ECallType.Generic, sourcePath)) {
        Toast.makeText(context, BriaGraph.phoneCtrl.lastError.description, Toast.LENGTH_LONG).show()
    }
}

/**
 * The address book's contacts and the roster's buddies by name, each opening its details, and the
 * LDAP and BroadWorks directories while they are on.
 */
@Composable
fun ContactsScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposeContactsScreen.label) {
    // The context is needed to start the directory and contact-display activities.
    val context = LocalContext.current
    // Not remembered, so the query runs again on every recomposition. It returns rows of the
    // phone, SIP and email kinds, so a contact with several rows comes back several times.
    val phoneBook = ContactsDB(context).rows(Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE)
    // Buddy updates are moved to the main thread before they become a Flow. getAllBuddies()
    // supplies the list shown until the first emission.
    val buddies by remember { BriaGraph.xmppBuddies.buddiesFlowable.observeOn(AndroidSchedulers.mainThread()).asFlow() }.collectAsState(BriaGraph.xmppBuddies.getAllBuddies())
    // The LDAP link needs both the module present and LdapEnabled on.
    if (BriaGraph.ldapModule != null && BriaGraph.settings.getBool(ESetting.LdapEnabled)) {
        Link(stringResource(R.string.tLdapDirectory)) { context.startActivity(Intent(context, LdapDirectoryTabActivity::class.java)) }
    }
    // The BroadWorks link depends only on the module's full-enable flag.
    if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) {
        Link(stringResource(R.string.tBroadWorksDirectory)) { context.startActivity(Intent(context, BWDirectoryTabActivity::class.java)) }
    }
    // Rows are mapped to (id, name) pairs, and distinct() drops equal pairs so a contact with
    // several rows appears once. The pairs are then listed in the order
    // SortedAndroidContacts.contacts gives them.
    SortedAndroidContacts(phoneBook.map { SortedAndroidContacts.AndroidContact(it.contactId, it.displayName) }.distinct()).contacts.forEach {
        // Address-book contacts open the display by Android contact id; buddies below open it by
        // roster key.
        Link(it.displayName) { context.startActivity(ContactDisplayFragment.intent(context, ContactKind.AndroidContact, it.id)) }
    }
    // Buddies follow the address-book contacts, shown by their display name.
    buddies.forEach {
        Link(it.formattedNames.nameForDisplay) { context.startActivity(ContactDisplayFragment.intent(context, ContactKind.Roster, it.buddyKey)) }
    }
}

/**
 * The messaging destination: a new SMS starts with the recipient picker, Join room opens the rooms
 * to join, and each joined room opens its members.
 */
@Composable
fun MessagingScreen(mainViewModel: ComposeMainViewModel, navHostController: NavHostController) =
    PlainScreen(ComposeScreens.ComposeMessagingScreen.label) {
        // The context is needed to start the SMS picker and to open the room-members route.
        val context = LocalContext.current
        // The rooms state flow is collected, so joining or leaving a room updates the list of
        // links.
        val rooms by BriaGraph.getChatApi().chatRoomApi.rooms.collectAsState()
        // A new SMS starts in a separate activity, not in this nav host.
        Link(stringResource(R.string.tNewSms)) { context.startActivity(Intent(context, SmsPickerActivity::class.java)) }
        // Join room is a destination inside this nav host, so Back returns here.
        Link(stringResource(R.string.tJoinRoom)) { navHostController.navigate(ComposeScreens.ComposeJoinRoomScreen.route) }
        // Only rooms already joined get a link.
        rooms.filter { it.isJoined }.forEach { room ->
            Link(room.name) {
                // The bundle carries the room id under ROOM_ID, which RoomMembersScreen reads. It
                // also carries composeStartsWithScreen, the key that ComposeMainViewModel's
                // navigation bundle uses to name the screen the flow came from.
                openPrimaryRoute(context, ComposeScreens.ComposeRoomMembersScreen,
                    bundleOf(ComposeRoomMembersViewModel.ROOM_ID to room.id, "composeStartsWithScreen" to 33))
            }
        }
    }

/**
 * A full-width, tappable text row with 8 dp vertical padding, used for every link on these
 * screens.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) =
    Text(text, color = ComposeApplicationTheme.colors.onPrimary, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp))

/** The history: the call log, newest first; while the server call log is on, the server's call log opens over it. */
@Composable
fun HistoryScreen(mainViewModel: ComposeMainViewModel, navHostController: NavHostController, coordinator: ICoordinator?) {
    // The context is needed to start the server call-log activity.
    val context = LocalContext.current
    // LaunchedEffect(Unit) runs once each time this screen enters composition, not on each
    // recomposition. So the server call log opens on arrival, and again only after the screen has
    // left and come back.
    LaunchedEffect(Unit) {
        // The repo's flag is read when the effect runs, so a later change only takes effect on the
        // next entry.
        if (BriaGraph.getCallLogRepo().isServerCallLogOn) {
            context.startActivity(Intent(context, BroadWorksCallLogActivity::class.java))
        }
    }
    // The coordinator is passed as a detail, so when it is not null its text form appears under
    // the title.
    PlainScreen(ComposeScreens.ComposeHistoryScreen.label, coordinator) {
        // The Flow is remembered so recomposition keeps one subscription. An empty list is shown
        // until the repo first emits.
        CallRows(remember { BriaGraph.getCallLogRepo().callLogsFlowable.asFlow() }.collectAsState(emptyList()).value)
    }
}

/** Each call's kind, name, number and time. */
@Composable
private fun CallRows(calls: List<CallLogEntity>) {
    // The context gives DateUtils the device's locale and 12/24-hour preference.
    val context = LocalContext.current
    // Labels are picked by the call type's ordinal. The array must list them in the enum's order,
    // with at least as many entries as the enum has values.
    val kinds = stringArrayResource(R.array.tCallKinds)
    calls.forEach {
        // it.time is formatted with both date and time, in the device's format.
        val time = DateUtils.formatDateTime(context, it.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        // Each call is one line: kind, name, number, then time, separated by spaces.
        Text("${kinds[it.type.ordinal]} ${it.name} ${it.number} $time", color = ComposeApplicationTheme.colors.onPrimary)
    }
}

/** The settings pages: a phone opens one in this pane, a larger screen in the secondary pane. */
@Composable
fun SettingsScreen(
    mainViewModel: ComposeMainViewModel,
    isDevicePhone: Boolean,
    navHostController: NavHostController,
    navigateSecondaryNavControllerTo: (ComposeScreens) -> Unit,
) = ComposeSettings(mainViewModel) { page ->
    if (isDevicePhone) navHostController.navigate(page.route) else navigateSecondaryNavControllerTo(page)
}

@Composable
fun EndUserPortalScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposeEndUserPortalScreen.label)

@Composable
fun AccountsScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposeAccountsScreen.label)

@Composable
fun PreferencesScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposePreferencesScreen.label)

/**
 * The three conference screens take their titles straight from R.string, the same ids their
 * ComposeScreens entries use.
 */
@Composable
fun ConferenceDetailsScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(R.string.tConferenceDetails)

@Composable
fun ConferenceInvitesScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(R.string.tConferenceInvites)

@Composable
fun ConferenceOptionsScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(R.string.tConferenceOptions)

@Composable
fun DeveloperScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposeDeveloperScreen.label)

/** The join-room toolbar over the rooms that can be joined and hold the filter; a tap picks one. */
@Composable
fun JoinRoomScreen(mainViewModel: ComposeMainViewModel) {
    // Scoping to the activity, not the back-stack entry, keeps picks and filter across leaving and
    // re-entering this screen. It also shares the same instance with anything else scoped the same
    // way. The cast needs the context to be a ComponentActivity.
    val viewModel = viewModel<ComposeJoinRoomViewModel>(LocalContext.current as ComponentActivity)
    val rooms by viewModel.joinableRooms.collectAsState()
    // Back goes through the dispatcher so the host's back handling pops this screen. Nothing
    // happens when there is no owner.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Column {
        // The view model is passed to the toolbar, so search and join actions act on the same
        // picks shown below.
        ComposeJoinRoomToolbar(iconSize = ICON_SIZE, viewModel = viewModel) { backDispatcher?.onBackPressed() }
        // matchesFilter reads filterRooms, which is Compose state, so typing recomposes this list.
        rooms.filter(viewModel::matchesFilter).forEach { room ->
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.onRoomClick(room.id) }.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onCheckedChange set to null the box only displays the state. The row's
                // click toggles it through onRoomClick, and reading the snapshot list recomposes
                // the row when picks change.
                Checkbox(checked = room.id in viewModel.selectedRoomIds, onCheckedChange = null)
                Text(room.name, color = ComposeApplicationTheme.colors.onPrimary)
                // Shows the user-at-domain text of the room's account, or an empty string when no
                // account matches its identifier.
                Text(BriaGraph.accounts.getAccount(room.accountIdentifier)?.getUserAtDomain().orEmpty(),
                    color = ComposeApplicationTheme.colors.onPrimary, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * The conversation [bundle] names: its recipients, its messages, and a field whose Send sends the
 * text typed. An IM conversation is named by its key (a notification's participants, or the
 * buddy's id); SMS numbers only name their recipients.
 */
@Composable
fun InstantMessagingScreen(bundle: Bundle?, mainViewModel: ComposeMainViewModel) =
    PlainScreen(ComposeScreens.ComposeInstantMessagingScreen.label) {
        // The notification participants extra is used if present, otherwise the first buddy id.
        // The key is null when neither is present.
        val key = bundle?.getString("UNREAD_FCM_IM_PARTICIPANTS_EXTRA") ?: bundle?.getStringArrayList("BUDDY_IDS")?.firstOrNull()
        // With no remember key, the conversation is looked up or created once per composition of
        // this screen. A different key in a later bundle does not switch it.
        val conversation = remember { key?.let { BriaGraph.imData.getOrCreateConversation(it) } }
        (bundle?.getStringArrayList("SMS_NUMBERS") ?: listOfNotNull(key?.substringAfterLast('|'))).forEach {
            // Recipients are the SMS numbers when given. Otherwise it is the key's part after its
            // last '|', or the whole key if it has none, so "a|b" shows "b".
            Text(it, color = ComposeApplicationTheme.colors.onPrimary, style = ComposeApplicationTheme.typography.toolbarText)
        }
        // Messages and the send field appear only when a conversation key was found.
        if (conversation != null) {
            // messagesAdded serves only as a trigger: each emission makes the remember below fetch
            // the messages again.
            val messagesAdded by BriaGraph.imData.messagesAdded.collectAsState()
            // Keyed on messagesAdded, so the list is fetched again only when a change is
            // signalled, not on every recomposition.
            val messages = remember(messagesAdded) { BriaGraph.imData.getMessages(conversation.id) }
            // The draft text is kept across recompositions in plain remember state.
            var text by remember { mutableStateOf("") }
            messages.forEach { Text(it.message.orEmpty(), color = ComposeApplicationTheme.colors.onPrimary, modifier = Modifier.padding(vertical = 4.dp)) }
            TextField(text, { text = it }, Modifier.fillMaxWidth())
            Link(stringResource(R.string.tSend)) {
                // The typed text is sent to this conversation, then the field is cleared so the
                // next message starts empty.
                BriaGraph.imData.sendMessage(conversation.id, text)
                text = ""
            }
        }
    }

@Composable
fun CreateRoomScreen(mainViewModel: ComposeMainViewModel, navHostController: NavHostController) =
    PlainScreen(ComposeScreens.ComposeCreateRoomScreen.label)

@Composable
fun AddMembersScreen(bundle: Bundle?, mainViewModel: ComposeMainViewModel, startDestination: String) =
    PlainScreen(ComposeScreens.ComposeAddMembersScreen.label, bundle, startDestination)

/** The room-members toolbar over the members of the room that [bundle] names. */
@Composable
fun RoomMembersScreen(bundle: Bundle?, mainViewModel: ComposeMainViewModel, navHostController: NavHostController) {
    // The same activity-scoped instance is handed to the toolbar below, so its search drives the
    // member filter here.
    val viewModel = viewModel<ComposeRoomMembersViewModel>(LocalContext.current as ComponentActivity)
    // This runs on every recomposition, during composition. A missing bundle gives 0L. Rewriting
    // an equal id does not re-emit, so members does not recompute.
    viewModel.currentRoomId = bundle?.getLong(ComposeRoomMembersViewModel.ROOM_ID) ?: 0L
    val members by viewModel.members.collectAsState()
    Column {
        // The toolbar gets both view models and shows a back button.
        ComposeRoomMembersToolbar(ICON_SIZE, showBackButton = true, mainViewModel = mainViewModel, viewModel = viewModel)
        // One padded text line per member name.
        members.forEach { Text(it, color = ComposeApplicationTheme.colors.onPrimary, modifier = Modifier.padding(16.dp)) }
    }
}

@Composable
fun BrowseCallRecordingsScreen() = PlainScreen(ComposeScreens.ComposeBrowseCallRecordings.label)

/**
 * The bundle is shown as a detail in its text form.
 */
@Composable
fun ShowImageScreen(bundle: Bundle?) = PlainScreen(ComposeScreens.ComposeShowImage.label, bundle)

/** The calls of the address-book contact [bundle] names (CONTACT_ID, CONTACT_NAME), newest first. */
@Composable
fun SingleUserCallHistoryScreen(mainViewModel: ComposeMainViewModel, bundle: Bundle?, coordinator: ICoordinator?) =
    PlainScreen(ComposeScreens.SingleUserCallHistory.label, bundle?.getString("CONTACT_NAME"), coordinator) {
        // The lookup and the Flow are built once per bundle, not per recomposition; a new bundle
        // rebuilds both.
        val calls = remember(bundle) {
            val contact = BriaGraph.getContactById(bundle?.getString(ContactDisplayPresenter.KEY_CONTACT_ID).orEmpty())
            // Calls are matched by all of the contact's phone numbers. An unknown contact gives an
            // empty number list.
            BriaGraph.getCallLogRepo().getAllCallLogsForSingleUserAsFlowImpl(contact?.allPhoneNumbers.orEmpty().map { it.number })
        }
        // An empty list is shown until the Flow first emits.
        CallRows(calls.collectAsState(emptyList()).value)
    }
