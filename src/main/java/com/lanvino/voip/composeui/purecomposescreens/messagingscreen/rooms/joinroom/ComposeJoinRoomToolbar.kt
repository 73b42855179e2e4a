/*
 * Draws the join-room toolbar: a left group with an optional back or close button and the title, a
 * right group with a search toggle and a join check icon, and a search field below both rows. All
 * state and click handlers come from ComposeJoinRoomViewModel. By default that view model is
 * obtained from the hosting activity's store, so other composables in the same activity that ask
 * for it there get the same instance. The three previews render the toolbar and its search pieces
 * at a fixed 28 dp icon size with no-op callbacks.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.joinroom

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.composeui.accessories.SearchExpandIconButton
import com.lanvino.voip.composeui.accessories.SearchTextField
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

/**
 * The default viewModel argument casts LocalContext to ComponentActivity, so callers that rely on
 * it must run inside a ComponentActivity, or the cast throws. iconSize sizes every icon, and
 * navigateBack runs only from the back or close button.
 */
@Composable
fun ComposeJoinRoomToolbar(
    iconSize: Dp,
    showBackButton: Boolean = true,
    viewModel: ComposeJoinRoomViewModel = viewModel<ComposeJoinRoomViewModel>(
        LocalContext.current as ComponentActivity
    ),
    navigateBack: () -> Unit,
) {
    // collectAsState subscribes to both flows, so any change to the expanded flag or the
    // active-accounts flag recomposes the toolbar and re-evaluates the visibility conditions
    // below.
    val searchExpanded = viewModel.isSearchExpanded().collectAsState()
    val hasActiveAccounts = viewModel.hasActiveAccounts.collectAsState()
    // The context is captured here so the button content can call the phone check without reading
    // the composition local again.
    val context: Context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = ComposeApplicationTheme.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween puts the title group at the start edge and the action group at the end
        // edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With showBackButton false, no button is drawn and the title starts at the left
                // edge.
                if (showBackButton) {
                    IconButton(
                        onClick = { navigateBack() }
                    ) {
                        // Phones navigate back, larger screens close the pane
                        val icon =
                            if (AndroidUtils.Screen.isPhone(context)) Icons.Rounded.ArrowBack else Icons.Rounded.Close

                        Icon(
                            imageVector = icon,
                            contentDescription = stringResource(id = R.string.tGoUp),
                            modifier = Modifier.size(iconSize),
                            tint = ComposeApplicationTheme.colors.onPrimary,
                        )
                    }
                }

                Text(
                    text = stringResource(R.string.tJoinRoom),
                    color = ComposeApplicationTheme.colors.onPrimary,
                    textAlign = TextAlign.Center,
                    style = ComposeApplicationTheme.typography.toolbarText,
                )
            }

            // Both actions are hidden whenever hasActiveAccounts is false, so with no active
            // account this group is empty.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                ///Start Search Button
                AnimatedVisibility(visible = !searchExpanded.value && hasActiveAccounts.value) {
                    // The toggle appears only while search is collapsed. After a tap expands
                    // search, the toggle leaves, and the field below takes over.
                    SearchExpandIconButton(
                        isExpanded = searchExpanded.value,
                        iconSize = iconSize,
                        viewModel::onSearchExpandClick
                    )
                }
                //End Search Button

                ///Start Icon Join Button
                AnimatedVisibility(visible = viewModel.shouldShowIconJoinRooms.value && hasActiveAccounts.value) {
                    // Two click targets are nested here. A tap on the icon itself reaches the
                    // inner clickable and calls onJoinRoomsIconClick. A tap on the button area
                    // around the icon calls onJoinRoomsButtonClick.
                    IconButton(onClick = viewModel::onJoinRoomsButtonClick) {
                        // remember keeps one interaction source across recompositions, so the
                        // ripple state is not recreated each time this content recomposes.
                        val interactionSource = remember { MutableInteractionSource() }
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "Join Rooms",
                            modifier = Modifier
                                .size(iconSize)
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = ripple(bounded = false, color = ComposeApplicationTheme.colors.primary),
                                    onClick = viewModel::onJoinRoomsIconClick
                                ),
                            tint = ComposeApplicationTheme.colors.onPrimary
                        )
                    }
                }

                //End Icon Join Button
            }
        }
        //Rooms Search
        AnimatedVisibility(visible = viewModel.filterRooms.text.isNotEmpty() || searchExpanded.value) {
            // The field stays visible while filter text exists, even with search collapsed. For
            // example, a collapsed search holding "ab" still shows the field. It hides only when
            // the text is empty and search is collapsed.
            SearchTextField(
                iconSize = iconSize,
                filterRoomsValue = viewModel.filterRooms,
                filterRoomsOnValueChange = viewModel::onFilterRoomsChange,
                viewModel::onFilterRoomsSubmit
            )
        }
        //End Rooms Search

    }
}

/**
 * This preview uses the default view model, so it depends on the preview context being a
 * ComponentActivity.
 */
@Preview
@Composable
fun PreviewComposeJoinRoomToolbar() {
    MaterialTheme {
        ComposeJoinRoomToolbar(
            iconSize = 28.dp,
        ) {
        }
    }
}

@Preview
@Composable
fun PreviewSearchTextField() {
    MaterialTheme {
        // An empty TextFieldValueNonSelectable shows the field in its blank state.
        SearchTextField(
            iconSize = 28.dp,
            filterRoomsValue = TextFieldValueNonSelectable(text = ""),
            filterRoomsOnValueChange = {},
            onFilterRoomsSubmit = {},
        )
    }
}

@Preview
@Composable
fun PreviewExpandIconButton() {
    MaterialTheme {
        // isExpanded is true, so the preview shows the toggle's expanded look.
        SearchExpandIconButton(
            isExpanded = true,
            iconSize = 28.dp,
            onSearchClickExpand = {},
        )
    }
}
