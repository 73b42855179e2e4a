/*
 * Hosts a secondary navigation graph that opens on an empty screen and shows the settings or
 * developer screen for their routes, both sharing the one view model passed in. The controller is
 * handed to the caller so outside code can navigate this host. A destination listener tells the
 * caller, as a Boolean, whether the empty screen is current, meaning no secondary screen is open.
 */
package com.lanvino.voip.composeui.purecomposescreens.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.ComposeSettings
import com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.developerscreen.ComposeDeveloperScreen
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel

@Composable
fun ComposeNavHostControllerSecondary(
    controller: NavHostController = rememberNavController(),
    composeMainViewModel: ComposeMainViewModel,
    returnNavHostController: (NavHostController) -> Unit,
    navigateBackToOldBriaNavigationAllowed: (Boolean) -> Unit,
) {
    val startDestination = ComposeScreens.ComposeEmptyScreen
    // Runs on every recomposition, not just the first, so the caller may receive the same
    // controller many times.
    returnNavHostController.invoke(controller)
    // Keyed on the controller, so a new controller gets the listener attached while onDispose
    // detaches it from the old one, avoiding duplicate or leaked listeners.
    DisposableEffect(controller) {
        // True only when the new route equals the empty screen's route; any other route, including
        // a null one, gives false.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            navigateBackToOldBriaNavigationAllowed(
                destination.route == ComposeScreens.ComposeEmptyScreen.route
            )
        }
        controller.addOnDestinationChangedListener(listener)
        onDispose { controller.removeOnDestinationChangedListener(listener) }
    }
    // Opening on the empty route means that, until something navigates, the only destination is
    // the empty screen.
    NavHost(
        navController = controller,
        startDestination = startDestination.route
    ) {
        composable(route = ComposeScreens.ComposeEmptyScreen.route) {
            // Empty screen basically shown when no secondary destination is shown
        }
        composable(route = ComposeScreens.ComposeDialerScreen.route) {

        }
        composable(route = ComposeScreens.ComposeSettingsScreen.route) {
            ComposeSettings(composeMainViewModel = composeMainViewModel) { }
        }
        composable(route = ComposeScreens.ComposeEndUserPortalScreen.route) {

        }
        composable(route = ComposeScreens.ComposeAccountsScreen.route) {

        }
        composable(route = ComposeScreens.ComposePreferencesScreen.route) {

        }
        composable(route = ComposeScreens.ComposeAdvancedSettingsScreen.route) {

        }
        composable(route = ComposeScreens.ComposeConferencesScreen.route) {}
        composable(route = ComposeScreens.ComposeConferenceDetailsScreen.route) {}
        composable(route = ComposeScreens.ComposeConferenceInvitesScreen.route) {}
        composable(route = ComposeScreens.ComposeConferenceOptionsScreen.route) {}

        // Gets the same view model instance as the settings screen.
        composable(route = ComposeScreens.ComposeDeveloperScreen.route) {
             ComposeDeveloperScreen (composeMainViewModel = composeMainViewModel)
        }
    }
}
