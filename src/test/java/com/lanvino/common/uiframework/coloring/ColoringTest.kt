/*
 * Checks the colour helpers: hex strings decode with or without an alpha byte, unreadable or null
 * input gives transparent, and black or white is picked to contrast with a light or dark
 * background.
 */
package com.lanvino.common.uiframework.coloring

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColoringTest {
    @Test
    fun settingsColoursDecodeWithOrWithoutAlpha() {
        assertEquals(0xFF2196F3.toInt(), Coloring.decodeColor("FF2196F3"))
        // Without an alpha byte the colour comes back fully opaque, equal to the FF form above.
        assertEquals(0xFF2196F3.toInt(), Coloring.decodeColor("#2196F3"))
        assertEquals(Color.TRANSPARENT, Coloring.decodeColor("not a colour"))
        assertEquals(Color.TRANSPARENT, Coloring.decodeColor(null))
    }

    @Test
    fun contrastIsBlackOnLightAndWhiteOnDark() {
        assertEquals(Color.BLACK, Coloring.getContrastColor(Color.YELLOW))
        assertEquals(Color.WHITE, Coloring.getContrastColor(0xFF1565C0.toInt()))
    }
}
