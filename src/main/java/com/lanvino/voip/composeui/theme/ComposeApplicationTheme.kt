package com.lanvino.voip.composeui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring

/** The colours and text styles of the Compose screens, after the app's theme and brand colour. */
object ComposeApplicationTheme {
    class Colors(val primary: Color, val onPrimary: Color, val background: Color)

    class Typography(val toolbarText: TextStyle)

    /** The brand colour is the primary one and the screens' background; text on it contrasts. */
    val colors: Colors
        @Composable @ReadOnlyComposable
        get() {
            val primary = Color(BriaGraph.getBranding().colorBrandTint.value)
            val onPrimary = Color(Coloring.getContrastColor(primary.toArgb()))
            return Colors(primary, onPrimary, primary)
        }

    val typography = Typography(toolbarText = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium))
}
