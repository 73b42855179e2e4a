/*
 * Picks the primary graph's start route from the launching intent, records it in an
 * activity-scoped view model, and composes a row of top-level links above the primary nav host,
 * with the secondary host beside it on non-phone devices. The view model's current screen and
 * toolbar title drive the activity title, and its holder events pop the primary back stack or
 * finish the activity. The nav controller fields are assigned only as the Compose content
 * composes, after onCreate returns.
 */
package com.lanvino.voip.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.composeui.DeviceType
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeNavHostControllerPrimary
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeNavHostControllerSecondary
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.databinding.MainScreenBinding
import io.reactivex.disposables.Disposable

/**
 * The app's main screen: the holder of the Compose navigation. It shows the primary graph, and on
 * a larger screen the secondary graph beside it.
 */
class MainScreen : AbstractScreen<MainPresenter, MainScreenBinding>() {
    companion object {
        private const val TAG = "MainScreen"

        /** Intent extra: the route the primary graph starts on; the dialer when absent. */
        const val EXTRA_START_DESTINATION = "composeStartDestination"

        /**
         * The order of this list is the order of the links in the destination row.
         */
        private val TOP_LEVEL_DESTINATIONS = listOf(
            ComposeScreens.ComposeDialerScreen, ComposeScreens.ComposeContactsScreen, ComposeScreens.ComposeMessagingScreen,
            ComposeScreens.ComposeHistoryScreen, ComposeScreens.ComposeSettingsScreen,
        )
    }

    private var mEventsForHolderDisposable: Disposable? = null
    /**
     * Filled in by the secondary host through its callback, and left null on phones, where no
     * secondary host is composed; navigation requests for it are then skipped.
     */
    private var mSecondaryNavHostController: NavHostController? = null

    /** The primary graph's controller, once shown. */
    var primaryNavHostController: NavHostController? = null
        private set

    /** False while the secondary pane shows a screen, which back closes first. */
    var isBackToOldNavigationAllowed = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so it survives configuration changes and is the same instance
        // for any other request made through this activity's provider.
        val mainViewModel = ViewModelProvider(activity)[ComposeMainViewModel::class.java]
        val bundle = activity.intent.extras
        // Unread IM and unread multi-user chat actions override the extra; otherwise the extra's
        // route is looked up, and a null lookup falls back to the dialer. Example: action
        // ACTION_UNREAD_FCM_MUC opens messaging whatever the extra says.
        val start = when (activity.intent.action) {
            "ACTION_UNREAD_FCM_IM" -> ComposeScreens.ComposeInstantMessagingScreen
            "ACTION_UNREAD_FCM_MUC" -> ComposeScreens.ComposeMessagingScreen
            else -> ComposeScreens.fromRoute(bundle?.getString(EXTRA_START_DESTINATION))
        } ?: ComposeScreens.ComposeDialerScreen
        mainViewModel.setCurrentScreen(start)
        // Every event is handled the same way whatever its value; an error is only logged, and in
        // RxJava it also ends the subscription.
        mEventsForHolderDisposable = mainViewModel.eventsForHolder.subscribe({
            Log.i(TAG, "event for the holder: $it")
            // Both go back to where the members screen was opened from: the room, or its details,
            // which is the screen before this activity when the members screen is its first.
            primaryNavHostController?.let { if (it.previousBackStackEntry == null) activity.finish() else it.popBackStack() }
        }, { Log.e(TAG, "events for the holder failed", it) })
        // The content lambda runs later, on composition, so primaryNavHostController stays null
        // until the ComposeView is attached and composes.
        binding.root.addView(ComposeView(activity).apply { setContent { Panes(mainViewModel, start.route, bundle) } })
    }

    override fun onDestroy(finishing: Boolean) {
        // Disposing stops holder events from reaching a destroyed activity or a stale controller.
        mEventsForHolderDisposable?.dispose()
        super.onDestroy(finishing)
    }

    @Composable
    private fun Panes(mainViewModel: ComposeMainViewModel, startDestination: String, bundle: Bundle?) {
        // Stores the controller on each recomposition so outside code reads the one currently
        // composed.
        val navHostController = rememberNavController().also { primaryNavHostController = it }
        val currentScreen by mainViewModel.currentScreen.collectAsState()
        // A destination shows its label once the one leaving has faded out (it sets its own title
        // again while it does), unless its route set its own title as it showed.
        val titleBefore = remember(currentScreen) { mainViewModel.toolbarTitle.value }
        // More than one visible entry means a transition between destinations is still running.
        val isSettled = navHostController.visibleEntries.collectAsState().value.size <= 1
        LaunchedEffect(currentScreen, isSettled) {
            if (isSettled && mainViewModel.toolbarTitle.value == titleBefore) currentScreen?.let { mainViewModel.setToolbarTitle(it.label) }
        }
        val toolbarTitle by mainViewModel.toolbarTitle.collectAsState()
        // Null titles are skipped, so the activity keeps its last title until a new one is set.
        LaunchedEffect(toolbarTitle) { toolbarTitle?.let { activity.setTitle(it) } }
        val isDevicePhone = mainViewModel.orionDeviceType == DeviceType.Phone
        Column {
            Destinations(navHostController)
            Row {
                Box(Modifier.weight(1f)) {
                    ComposeNavHostControllerPrimary(
                        navHostController = navHostController,
                        mainViewModel = mainViewModel,
                        startDestination = startDestination,
                        bundle = bundle,
                        isDevicePhone = isDevicePhone,
                        navigateSecondaryNavControllerTo = { mSecondaryNavHostController?.navigate(it.route) },
                        currentJetpackComposePrimaryNavigationDestination = { mainViewModel.setCurrentScreen(ComposeScreens.fromRoute(it)) },
                    )
                }
                // Phones get the primary pane alone; other device types split the width equally
                // between the two panes.
                if (!isDevicePhone) {
                    Box(Modifier.weight(1f)) {
                        ComposeNavHostControllerSecondary(
                            composeMainViewModel = mainViewModel,
                            returnNavHostController = { mSecondaryNavHostController = it },
                            navigateBackToOldBriaNavigationAllowed = { isBackToOldNavigationAllowed = it },
                        )
                    }
                }
            }
        }
    }

    /** The primary graph's top-level destinations in one row, scrolled where it is narrow; a tap shows one. */
    @Composable
    private fun Destinations(navHostController: NavHostController) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.SpaceEvenly) {
            TOP_LEVEL_DESTINATIONS.forEach { screen ->
                Text(stringResource(screen.label), Modifier.clickable {
                    navHostController.navigate(screen.route) {
                        // Popping to the graph's start and launchSingleTop keep a tapped link from
                        // stacking duplicates. Example: with dialer as start, tapping contacts and
                        // then messaging leaves the back stack as dialer, messaging, and tapping
                        // messaging again adds no second copy.
                        popUpTo(navHostController.graph.startDestinationId)
                        launchSingleTop = true
                    }
                }.padding(12.dp))
            }
        }
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): MainScreenBinding =
        MainScreenBinding.inflate(inflater)

    override fun getPresenterClass(): Class<MainPresenter> = MainPresenter::class.java

    override fun getTitle(): String = getString(R.string.app_name)
}
