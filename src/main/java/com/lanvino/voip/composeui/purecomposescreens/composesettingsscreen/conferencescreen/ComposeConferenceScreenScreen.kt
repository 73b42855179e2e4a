/*
 * Shows the conferences settings page as its title alone, read from
 * ComposeScreens.ComposeConferencesScreen.
 */
package com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.conferencescreen

import androidx.compose.runtime.Composable
import com.lanvino.voip.composeui.accessories.PlainScreen
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens

@Composable
fun ComposeConferenceScreenScreen() = PlainScreen(ComposeScreens.ComposeConferencesScreen.label)
