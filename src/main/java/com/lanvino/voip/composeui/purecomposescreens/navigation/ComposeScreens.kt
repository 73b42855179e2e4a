/*
 * Each object pairs a navigation route with its title string. The nav hosts navigate by route, and
 * the screens show label as their title. A route containing {name} parts is a template whose parts
 * the nav graph fills in as arguments. fromRoute maps a route string back to its object.
 */
package com.lanvino.voip.composeui.purecomposescreens.navigation

import androidx.annotation.StringRes
import com.lanvino.voip.R

/** The routes of the Compose nav hosts, with their titles. */
sealed class ComposeScreens(val route: String, @StringRes val label: Int) {
    data object ComposeDialerScreen : ComposeScreens("dialer", R.string.tDialer)
    data object ComposeContactsScreen : ComposeScreens("contacts", R.string.tContacts)
    data object ComposeMessagingScreen : ComposeScreens("messaging", R.string.tMessaging)
    data object ComposeHistoryScreen : ComposeScreens("history", R.string.tHistory)
    data object ComposeSettingsScreen : ComposeScreens("settings", R.string.tSettings)
    data object ComposeEndUserPortalScreen : ComposeScreens("endUserPortal", R.string.tEndUserPortal)
    data object ComposeAccountsScreen : ComposeScreens("accounts", R.string.tAccounts)
    data object ComposePreferencesScreen : ComposeScreens("preferences", R.string.tPreferences)
    data object ComposeAdvancedSettingsScreen : ComposeScreens("advancedSettings", R.string.tAdvancedSettings)
    data object ComposeConferencesScreen : ComposeScreens("conferences", R.string.tConferences)
    data object ComposeConferenceDetailsScreen : ComposeScreens("conferenceDetails", R.string.tConferenceDetails)
    data object ComposeConferenceInvitesScreen : ComposeScreens("conferenceInvites", R.string.tConferenceInvites)
    data object ComposeConferenceOptionsScreen : ComposeScreens("conferenceOptions", R.string.tConferenceOptions)
    data object ComposeDeveloperScreen : ComposeScreens("developer", R.string.tDeveloper)
    data object ComposeJoinRoomScreen : ComposeScreens("joinRoom", R.string.tJoinRoom)
    data object ComposeInstantMessagingScreen : ComposeScreens("instantMessaging", R.string.tInstantMessaging)
    data object ComposeCreateRoomScreen : ComposeScreens("createRoom", R.string.tCreateRoom)
    /**
     * Both path arguments must be filled in to navigate. fromRoute matches only the unfilled
     * template string.
     */
    data object ComposeAddMembersScreen :
        ComposeScreens("addMembers/{membersTitle}/{addMembersScreenId}", R.string.tAddMembers)
    /**
     * Filled in as roomMembers/<value> when navigated to. The room id itself reaches
     * RoomMembersScreen through a bundle under ROOM_ID.
     */
    data object ComposeRoomMembersScreen : ComposeScreens("roomMembers/{roomMembers}", R.string.tMembers)
    data object ComposeBrowseCallRecordings : ComposeScreens("browseCallRecordings", R.string.tCallRecordings)
    data object ComposeShowImage : ComposeScreens("showImage", R.string.tImage)
    /**
     * Shares tHistory with ComposeHistoryScreen, so both show the same title under different
     * routes.
     */
    data object SingleUserCallHistory :
        ComposeScreens("singleUserCallHistory/{COMPOSE_CALL_HISTORY_SINGLE_USER}", R.string.tHistory)
    /**
     * Titled with the app name.
     */
    data object ComposeEmptyScreen : ComposeScreens("empty", R.string.app_name)

    /**
     * fromRoute lists the sealed subclasses by reflection, keeps those that are objects, and
     * compares routes exactly. "dialer" gives ComposeDialerScreen, while null, an unknown route or
     * a filled-in "roomMembers/5" gives null. Every call scans all of the objects again.
     */
    companion object {
        /** The screen whose route is [route], or null. */
        fun fromRoute(route: String?): ComposeScreens? =
            ComposeScreens::class.sealedSubclasses.mapNotNull { it.objectInstance }.firstOrNull { it.route == route }
    }
}
