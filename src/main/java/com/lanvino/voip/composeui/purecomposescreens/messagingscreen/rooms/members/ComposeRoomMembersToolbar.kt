/*
 * Draws the room members toolbar: a row with an optional back button, the title and a search
 * toggle, with a search field below it. Both view models are fetched with the current context cast
 * to ComponentActivity, so the toolbar must be hosted in one, and the instances are shared with
 * other composables scoped to that activity. Back clicks only send navigation events through the
 * main view model. Search visibility comes from two flows of the members view model, and all
 * changes go through the action helpers passed to the search widgets.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvino.voip.R
import com.lanvino.voip.composeui.DeviceType
import com.lanvino.voip.composeui.accessories.SearchExpandIconButton
import com.lanvino.voip.composeui.accessories.SearchTextField
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel.JetpackComposeEventsForHolder
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

@Composable
fun ComposeRoomMembersToolbar(
  iconSize: Dp,
  showBackButton: Boolean,
  mainViewModel: ComposeMainViewModel = viewModel(LocalContext.current as ComponentActivity),
  viewModel: ComposeRoomMembersViewModel = viewModel(LocalContext.current as ComponentActivity)
) {
  // collectAsState is given no initial value, so this is a StateFlow; any emission recomposes both
  // AnimatedVisibility blocks that read it.
  val isSearchExpanded = viewModel.isSearchExpanded().collectAsState()
  Column(
    Modifier
      .fillMaxWidth()
      .background(ComposeApplicationTheme.colors.background),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically
      ) {
        // With the back button hidden, the title moves to the start of the row.
        if (showBackButton) {
          IconButton(
            onClick = {
              // the screen this flow was started from decides where going up leads
              when (mainViewModel.getNavigationBundle()?.getInt("composeStartsWithScreen")) {
                // Each known start value sends a different event that carries
                // viewModel.currentRoomId. A null bundle, a missing key or any other value matches
                // no branch, so the click does nothing.
                33 -> {
                  mainViewModel.sendNewEventToHolder(JetpackComposeEventsForHolder.NavigateToRoomWhereId(viewModel.currentRoomId))
                }

                37 -> {
                  mainViewModel.sendNewEventToHolder(JetpackComposeEventsForHolder.NavigateToRoomDetailsScreenWhereRoomId(viewModel.currentRoomId))
                }
              }
            }
          ) {
            // Only phones get the arrow; all other device types get a close icon under the same
            // content description.
            val backArrowImage = if (mainViewModel.orionDeviceType == DeviceType.Phone) Icons.Rounded.ArrowBack else Icons.Rounded.Close
            Icon(
              backArrowImage,
              contentDescription = stringResource(id = R.string.tGoUp),
              modifier = Modifier.size(iconSize),
              tint = ComposeApplicationTheme.colors.onPrimary
            )
          }
        }
        Text(
          text = stringResource(id = R.string.tMembers),
          color = ComposeApplicationTheme.colors.onPrimary,
          textAlign = TextAlign.Center,
          style = ComposeApplicationTheme.typography.toolbarText
        )
      }

      // The expand button disappears while search is open, so it is shown only when
      // isSearchExpanded is false.
      AnimatedVisibility(visible = !isSearchExpanded.value) {
        SearchExpandIconButton(
          isSearchExpanded = isSearchExpanded.value,
          iconSize = iconSize,
          searchExpandAction = searchExpandAction(viewModel)
        )
      }
    }

    val searchString = viewModel.searchString.collectAsState()
    // The field stays visible after search collapses if text remains, so an active filter is never
    // hidden. For example, collapsed with "ab" shows it, expanded with empty text shows it, and
    // collapsed with empty text hides it.
    AnimatedVisibility(visible = searchString.value.text.isNotEmpty() || isSearchExpanded.value) {
      SearchTextField(
        iconSize = iconSize,
        searchString = searchString.value,
        onValueChange = searchTextChangeAction(viewModel),
        searchTextClearAction = searchTextClearAction(viewModel)
      )
    }
  }
}
