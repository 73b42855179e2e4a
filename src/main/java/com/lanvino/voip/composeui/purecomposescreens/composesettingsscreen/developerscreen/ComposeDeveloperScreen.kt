/*
 * Shows the developer settings page as its title alone, taken from
 * ComposeScreens.ComposeDeveloperScreen. Nothing is drawn below the title.
 */
package com.lanvino.voip.composeui.purecomposescreens.composesettingsscreen.developerscreen

import androidx.compose.runtime.Composable
import com.lanvino.voip.composeui.accessories.PlainScreen
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens

@Composable
fun ComposeDeveloperScreen(composeMainViewModel: ComposeMainViewModel) =
    PlainScreen(ComposeScreens.ComposeDeveloperScreen.label)
