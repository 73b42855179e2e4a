/*
 * Shows the advanced settings page as its title alone. The title is taken from
 * ComposeScreens.ComposeAdvancedSettingsScreen, so it matches that route's label.
 */
package com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.advancedsettingsscreen

import androidx.compose.runtime.Composable
import com.lanvino.voip.composeui.accessories.PlainScreen
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens

@Composable
fun ComposeAdvancedSettingsScreen() = PlainScreen(ComposeScreens.ComposeAdvancedSettingsScreen.label)
