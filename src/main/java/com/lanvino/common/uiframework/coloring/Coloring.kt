package com.lanvino.common.uiframework.coloring

import android.graphics.Color

/** Colours as the settings hold them: hex "AARRGGBB" or "RRGGBB", with or without a leading '#'. */
object Coloring {
    /** The colour [color] names, or transparent when it is missing or not a colour. */
    @JvmStatic
    fun decodeColor(color: String?): Int {
        val hex = color?.trim()?.removePrefix("#") ?: return Color.TRANSPARENT
        val value = hex.toLongOrNull(16) ?: return Color.TRANSPARENT
        return when (hex.length) {
            6 -> (0xFF000000 or value).toInt()
            8 -> value.toInt()
            else -> Color.TRANSPARENT
        }
    }

    /** Black on light colours, white on dark ones. */
    @JvmStatic
    fun getContrastColor(color: Int): Int {
        val luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return if (luminance > 150) Color.BLACK else Color.WHITE
    }
}
