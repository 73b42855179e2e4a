/*
 * Lists the settings pages as tappable rows under the settings title. A row only reports its
 * ComposeScreens object to the caller, which decides where that page opens. SettingsScreen, for
 * example, opens it in the same pane on a phone and in the secondary pane otherwise.
 */
package com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvino.voip.composeui.accessories.PlainScreen
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

/** The settings pages; a tap on one hands it to [onSettingsPageClick]. */
@Composable
fun ComposeSettings(composeMainViewModel: ComposeMainViewModel, onSettingsPageClick: (ComposeScreens) -> Unit) {
    // The rows go into PlainScreen's content slot, so they appear after the title.
    PlainScreen(ComposeScreens.ComposeSettingsScreen.label) {
        // This fixed list sets the on-screen order. A new settings page shows up only once its
        // ComposeScreens object is added here.
        listOf(
            ComposeScreens.ComposeAccountsScreen,
            ComposeScreens.ComposePreferencesScreen,
            ComposeScreens.ComposeAdvancedSettingsScreen,
            ComposeScreens.ComposeConferencesScreen,
            ComposeScreens.ComposeEndUserPortalScreen,
            ComposeScreens.ComposeDeveloperScreen,
        ).forEach { page ->
            Text(
                stringResource(page.label),
                color = ComposeApplicationTheme.colors.onPrimary,
                modifier = Modifier.fillMaxWidth().clickable { onSettingsPageClick(page) }.padding(vertical = 12.dp),
            )
        }
    }
}
