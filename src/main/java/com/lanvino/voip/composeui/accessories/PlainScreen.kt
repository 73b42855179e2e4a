/*
 * Lays out a padded, full-width column: the screen's title in toolbar style, then each detail as
 * its own text line, then any content the caller passes. The settings pages, the stub screens and
 * the navigation screens all build on it.
 */
package com.lanvino.voip.composeui.accessories

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

/** A screen that shows its title, then what it was handed (each of [details] that is not null). */
@Composable
fun PlainScreen(@StringRes label: Int, vararg details: Any?, content: @Composable () -> Unit = {}) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(stringResource(label), color = ComposeApplicationTheme.colors.onPrimary, style = ComposeApplicationTheme.typography.toolbarText)
        // Each detail is shown through its toString(), so a Bundle or a coordinator prints its own
        // text form. Nulls, such as a missing contact name, are dropped rather than shown as
        // "null".
        details.filterNotNull().forEach { Text(it.toString(), color = ComposeApplicationTheme.colors.onPrimary) }
        // Content comes last, so callers' rows always sit below the title and the details.
        content()
    }
}
