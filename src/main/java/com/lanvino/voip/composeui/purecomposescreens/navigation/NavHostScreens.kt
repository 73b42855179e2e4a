package com.lanvino.voip.composeui.purecomposescreens.navigation

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.lanvino.common.androidcontacts.ContactsDB
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.screens.ICoordinator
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
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ContactKind
import com.lanvino.voip.ui.main.contacts.tabscreen.BWDirectoryTabActivity
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapDirectoryTabActivity
import com.lanvino.voip.ui.shared.pickers.SmsPickerActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.reactive.asFlow

// The screens of the primary nav host. Each shows its title and what it is handed.

private val ICON_SIZE = 28.dp

@Composable
fun DialerScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposeDialerScreen.label)

/**
 * The address book's contacts and the roster's buddies by name, each opening its details, and the
 * LDAP and BroadWorks directories while they are on.
 */
@Composable
fun ContactsScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposeContactsScreen.label) {
    val context = LocalContext.current
    val phoneBook = ContactsDB(context).rows(Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE)
    val buddies by remember { BriaGraph.xmppBuddies.buddiesFlowable.observeOn(AndroidSchedulers.mainThread()).asFlow() }.collectAsState(BriaGraph.xmppBuddies.getAllBuddies())
    if (BriaGraph.ldapModule != null && BriaGraph.settings.getBool(ESetting.LdapEnabled)) {
        Link(stringResource(R.string.tLdapDirectory)) { context.startActivity(Intent(context, LdapDirectoryTabActivity::class.java)) }
    }
    if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) {
        Link(stringResource(R.string.tBroadWorksDirectory)) { context.startActivity(Intent(context, BWDirectoryTabActivity::class.java)) }
    }
    SortedAndroidContacts(phoneBook.map { SortedAndroidContacts.AndroidContact(it.contactId, it.displayName) }.distinct()).contacts.forEach {
        Link(it.displayName) { context.startActivity(ContactDisplayFragment.intent(context, ContactKind.AndroidContact, it.id)) }
    }
    buddies.forEach {
        Link(it.formattedNames.nameForDisplay) { context.startActivity(ContactDisplayFragment.intent(context, ContactKind.Roster, it.buddyKey)) }
    }
}

/** The messaging destination: a new SMS starts with the recipient picker. */
@Composable
fun MessagingScreen(mainViewModel: ComposeMainViewModel) = PlainScreen(ComposeScreens.ComposeMessagingScreen.label) {
    val context = LocalContext.current
    Link(stringResource(R.string.tNewSms)) { context.startActivity(Intent(context, SmsPickerActivity::class.java)) }
}

@Composable
private fun Link(text: String, onClick: () -> Unit) =
    Text(text, color = ComposeApplicationTheme.colors.onPrimary, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp))

/** The history; while the server call log is on, the server's call log opens over it. */
@Composable
fun HistoryScreen(mainViewModel: ComposeMainViewModel, navHostController: NavHostController, coordinator: ICoordinator?) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        if (BriaGraph.settings.getBool(ESetting.BroadWorksEnterpriseCallLog) && BriaGraph.getBroadWorksModule().isBroadworksFullEnabled) {
            context.startActivity(Intent(context, BroadWorksCallLogActivity::class.java))
        }
    }
    PlainScreen(ComposeScreens.ComposeHistoryScreen.label, coordinator)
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
    val viewModel = viewModel<ComposeJoinRoomViewModel>(LocalContext.current as ComponentActivity)
    val rooms by viewModel.joinableRooms.collectAsState()
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Column {
        ComposeJoinRoomToolbar(iconSize = ICON_SIZE, viewModel = viewModel) { backDispatcher?.onBackPressed() }
        rooms.filter(viewModel::matchesFilter).forEach { room ->
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.onRoomClick(room.id) }.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = room.id in viewModel.selectedRoomIds, onCheckedChange = null)
                Text(room.name, color = ComposeApplicationTheme.colors.onPrimary)
            }
        }
    }
}

@Composable
fun InstantMessagingScreen(mainViewModel: ComposeMainViewModel) =
    PlainScreen(ComposeScreens.ComposeInstantMessagingScreen.label)

@Composable
fun CreateRoomScreen(mainViewModel: ComposeMainViewModel, navHostController: NavHostController) =
    PlainScreen(ComposeScreens.ComposeCreateRoomScreen.label)

@Composable
fun AddMembersScreen(bundle: Bundle?, mainViewModel: ComposeMainViewModel, startDestination: String) =
    PlainScreen(ComposeScreens.ComposeAddMembersScreen.label, bundle, startDestination)

/** The room-members toolbar over the members of the room that [bundle] names. */
@Composable
fun RoomMembersScreen(bundle: Bundle?, mainViewModel: ComposeMainViewModel, navHostController: NavHostController) {
    val viewModel = viewModel<ComposeRoomMembersViewModel>(LocalContext.current as ComponentActivity)
    viewModel.currentRoomId = bundle?.getLong(ComposeRoomMembersViewModel.ROOM_ID) ?: 0L
    val members by viewModel.members.collectAsState()
    Column {
        ComposeRoomMembersToolbar(ICON_SIZE, showBackButton = true, mainViewModel = mainViewModel, viewModel = viewModel)
        members.forEach { Text(it, color = ComposeApplicationTheme.colors.onPrimary, modifier = Modifier.padding(16.dp)) }
    }
}

@Composable
fun BrowseCallRecordingsScreen() = PlainScreen(ComposeScreens.ComposeBrowseCallRecordings.label)

@Composable
fun ShowImageScreen(bundle: Bundle?) = PlainScreen(ComposeScreens.ComposeShowImage.label, bundle)

@Composable
fun SingleUserCallHistoryScreen(mainViewModel: ComposeMainViewModel, bundle: Bundle?, coordinator: ICoordinator?) =
    PlainScreen(ComposeScreens.SingleUserCallHistory.label, bundle, coordinator)
