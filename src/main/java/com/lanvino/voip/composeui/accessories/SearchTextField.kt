/*
 * Two themed one-line search fields share one leading search icon and one colour set. The first
 * binds a plain filter string wrapped in TextFieldValueNonSelectable and submits on the keyboard's
 * search key. The second binds a full TextFieldValue and has a clear button. Neither field keeps
 * the text itself: each only reports edits, so a change shows only after the caller feeds the new
 * value back in.
 */
package com.lanvino.voip.composeui.accessories

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.joinroom.TextFieldValueNonSelectable
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

/** A one-line search field for a filter text; the keyboard's search key submits it. */
@Composable
fun SearchTextField(
    iconSize: Dp,
    filterRoomsValue: TextFieldValueNonSelectable,
    filterRoomsOnValueChange: (TextFieldValueNonSelectable) -> Unit,
    onFilterRoomsSubmit: () -> Unit,
) {
    // Only the String is bound here, so the field tracks its own cursor and selection. Each edit
    // reaches the caller as a fresh TextFieldValueNonSelectable that carries the text alone.
    TextField(
        value = filterRoomsValue.text,
        onValueChange = { filterRoomsOnValueChange(TextFieldValueNonSelectable(text = it)) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.tSearch)) },
        leadingIcon = { SearchIcon(iconSize) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onFilterRoomsSubmit() }),
        colors = searchTextFieldColors(),
    )
}

/** A one-line search field with a clear button. */
@Composable
fun SearchTextField(
    iconSize: Dp,
    searchString: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    searchTextClearAction: () -> Unit,
) {
    // Here the whole TextFieldValue, cursor and selection included, round-trips through the
    // caller. No keyboard action is wired, so this field has no submit step.
    TextField(
        value = searchString,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.tSearch)) },
        leadingIcon = { SearchIcon(iconSize) },
        trailingIcon = {
            IconButton(onClick = searchTextClearAction) {
                // The clear icon only calls searchTextClearAction. Emptying the text, and closing
                // the search if wanted, is left to the caller;
                // ComposeRoomMembersViewModel.clearSearch does both.
                Icon(
                    Icons.Filled.Clear,
                    contentDescription = stringResource(R.string.tClear),
                    modifier = Modifier.size(iconSize),
                    tint = ComposeApplicationTheme.colors.onPrimary,
                )
            }
        },
        singleLine = true,
        colors = searchTextFieldColors(),
    )
}

/**
 * The glyph is decorative beside the placeholder, so it has no content description.
 */
@Composable
private fun SearchIcon(iconSize: Dp) =
    Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(iconSize), tint = ComposeApplicationTheme.colors.onPrimary)

/**
 * Text, cursor and the focused underline use onPrimary. The placeholder uses the same colour at
 * 60% alpha so it reads as a hint. Every other colour keeps the Material default.
 */
@Composable
private fun searchTextFieldColors() = TextFieldDefaults.textFieldColors(
    textColor = ComposeApplicationTheme.colors.onPrimary,
    placeholderColor = ComposeApplicationTheme.colors.onPrimary.copy(alpha = 0.6f),
    cursorColor = ComposeApplicationTheme.colors.onPrimary,
    focusedIndicatorColor = ComposeApplicationTheme.colors.onPrimary,
)
