/*
 * Builds the main Jetpack Compose navigation graph, mapping each ComposeScreens route to a screen
 * composable that shares one ComposeMainViewModel. Before the graph is built, a bundle carrying
 * "composeStartsWithScreen" is passed to the view model. A destination listener, tied to the
 * NavHostController, reports each new route to the caller while the view model has a current
 * screen. Some screens also receive the controller, the raw bundle or the optional coordinator.
 * The settings screen gets a callback for navigating a secondary controller.
 */
package com.lanvino.voip.composeui.purecomposescreens.navigation

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.advancedsettingsscreen.ComposeAdvancedSettingsScreen
import com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.conferencescreen.ComposeConferenceScreenScreen
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens.*
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

val TAG by lazy { "ComposeNavHostControllerPrimary" }

@Composable
fun ComposeNavHostControllerPrimary(
    navHostController: NavHostController,
    mainViewModel: ComposeMainViewModel,
    startDestination: String,
    bundle: Bundle?,
    isDevicePhone: Boolean = true,
    navigateSecondaryNavControllerTo: (ComposeScreens) -> Unit,
    currentJetpackComposePrimaryNavigationDestination: (String) -> Unit,
    coordinator: ICoordinator? = null,
) {
    // This runs during composition, so the bundle is handed over again on every recomposition
    // while it holds the key. A null bundle, or one without the key, leaves the view model
    // untouched.
    if ((bundle != null) && bundle.containsKey("composeStartsWithScreen")) {
        mainViewModel.setNavigationBundle(bundle)
    }
    // Keying the effect on the controller means that passing a different NavHostController
    // disposes the old listener before a new one is attached.
    DisposableEffect(navHostController) {
        val destinationChangedListener =
            NavController.OnDestinationChangedListener { controller, destination, arguments ->
                if (mainViewModel.currentScreen.value != null) {
                    // Changes that arrive while currentScreen is null are dropped. A null route
                    // still reaches the callback, as the text "null", because toString on a null
                    // String? yields that.
                    currentJetpackComposePrimaryNavigationDestination(destination.route.toString())
                }
            }
        navHostController.addOnDestinationChangedListener(destinationChangedListener)
        // Without this removal, the controller would keep calling back into a composable that has
        // left composition.
        onDispose { navHostController.removeOnDestinationChangedListener(destinationChangedListener) }
    }
    // startDestination has to equal one of the routes registered below. It is also passed on to
    // AddMembersScreen.
    NavHost(
        navController = navHostController,
        startDestination = startDestination,
        modifier = Modifier.background(ComposeApplicationTheme.colors.background)
    ) {
        composable(route = ComposeDialerScreen.route) {
            // Dialer, instant messaging, add members, room members, image and single user history
            // all receive the bundle given to this host, not the arguments of their own back stack
            // entry.
            DialerScreen(mainViewModel, bundle)
        }
        composable(route = ComposeContactsScreen.route) {
            ContactsScreen(mainViewModel)
        }
        composable(route = ComposeMessagingScreen.route) {
            MessagingScreen(mainViewModel, navHostController)
        }
        composable(route = ComposeHistoryScreen.route) {
            HistoryScreen(mainViewModel, navHostController, coordinator)
        }
        composable(route = ComposeSettingsScreen.route) {
            SettingsScreen(
                mainViewModel,
                isDevicePhone,
                navHostController,
                navigateSecondaryNavControllerTo
            )
        }
        composable(route = ComposeEndUserPortalScreen.route) {
            EndUserPortalScreen(mainViewModel)
        }
        composable(route = ComposeAccountsScreen.route) { AccountsScreen(mainViewModel) }
        composable(route = ComposePreferencesScreen.route) { PreferencesScreen(mainViewModel) }
        // These two entries set the toolbar title inline during composition, so the call repeats
        // each time the entry recomposes.
        composable(route = ComposeScreens.ComposeAdvancedSettingsScreen.route) {
            mainViewModel.setToolbarTitle(ComposeScreens.ComposeAdvancedSettingsScreen.label)
            ComposeAdvancedSettingsScreen()
        }
        composable(route = ComposeConferencesScreen.route) {
            mainViewModel.setToolbarTitle(ComposeConferencesScreen.label)
            ComposeConferenceScreenScreen()
        }
        composable(route = ComposeConferenceDetailsScreen.route) {
            ConferenceDetailsScreen(
                mainViewModel
            )
        }
        composable(route = ComposeConferenceInvitesScreen.route) {
            ConferenceInvitesScreen(
                mainViewModel
            )
        }
        composable(route = ComposeConferenceOptionsScreen.route) {
            ConferenceOptionsScreen(
                mainViewModel
            )
        }
        composable(route = ComposeDeveloperScreen.route) { DeveloperScreen(mainViewModel) }
        composable(route = ComposeJoinRoomScreen.route) { JoinRoomScreen(mainViewModel) }
        composable(route = ComposeInstantMessagingScreen.route) {
            InstantMessagingScreen(
                bundle,
                mainViewModel
            )
        }
        composable(route = ComposeCreateRoomScreen.route) {
            CreateRoomScreen(mainViewModel, navHostController)
        }
        // ComposeAddMembersScreen.route needs placeholders named membersTitle and
        // addMembersScreenId for these string arguments to be parsed. The lambda ignores the back
        // stack entry, so the parsed values are not passed on here.
        composable(route = ComposeAddMembersScreen.route,
            arguments = listOf(
                navArgument("membersTitle") { type = NavType.StringType },
                navArgument("addMembersScreenId") { type = NavType.StringType })
        ) {
            AddMembersScreen(
                bundle,
                mainViewModel,
                startDestination = startDestination
            )
        }
        // roomMembers is declared nullable, so a null value is accepted for this string argument.
        composable(route = ComposeRoomMembersScreen.route,
            arguments = listOf(
                navArgument("roomMembers") { type = NavType.StringType; nullable = true },
            )
        ) {
            RoomMembersScreen(bundle, mainViewModel, navHostController)
        }
        composable(route = ComposeBrowseCallRecordings.route) { BrowseCallRecordingsScreen() }
        composable(route = ComposeShowImage.route) { ShowImageScreen(bundle) }
        // COMPOSE_CALL_HISTORY_SINGLE_USER is a nullable string argument. The screen is given the
        // host bundle and the coordinator rather than the parsed value.
        composable(
            route = SingleUserCallHistory.route,
            arguments = listOf(
                navArgument("COMPOSE_CALL_HISTORY_SINGLE_USER") { type = NavType.StringType; nullable = true },
            )
        ) {
            SingleUserCallHistoryScreen(
                mainViewModel,
                bundle,
                coordinator
            )
        }
    }
}
