/*
 * Draws the toolbar search icon, which opens a search field. The caller owns both the expanded
 * flag and the action, so the button only reflects that state and reports taps. The second
 * overload only renames its parameters and forwards them to the first.
 */
package com.lanvino.voip.composeui.accessories

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.lanvino.voip.R
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

/** The search icon of a toolbar: a tap opens its search field. Disabled while it is open. */
@Composable
fun SearchExpandIconButton(
    isExpanded: Boolean,
    iconSize: Dp,
    onSearchClickExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because enabled is !isExpanded, a second tap cannot fire the expand action while the field
    // is open. The caller has to set isExpanded back to false before the button works again.
    IconButton(onClick = onSearchClickExpand, enabled = !isExpanded, modifier = modifier) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = stringResource(R.string.tSearch),
            modifier = Modifier.size(iconSize),
            tint = ComposeApplicationTheme.colors.onPrimary,
        )
    }
}

/**
 * Forwards to the overload above with the default Modifier. It differs only in its parameter
 * names.
 */
@Composable
fun SearchExpandIconButton(isSearchExpanded: Boolean, iconSize: Dp, searchExpandAction: () -> Unit) =
    SearchExpandIconButton(isExpanded = isSearchExpanded, iconSize = iconSize, onSearchClickExpand = searchExpandAction)
