package com.lanvino.common.util

import android.content.Context

/**
 * Texts from resources and settings that name the product write a placeholder instead of the
 * name; the app puts its own name (its launcher label) in its place.
 */
object LocalString {
    private const val BRAND_NAME_PLACEHOLDER = "%BRAND_NAME%"

    /** [text] with each brand placeholder replaced by the app's name. */
    fun getBrandedString(context: Context, text: String): String {
        if (!text.contains(BRAND_NAME_PLACEHOLDER)) {
            return text
        }
        val brandName = context.applicationInfo.loadLabel(context.packageManager).toString()
        return text.replace(BRAND_NAME_PLACEHOLDER, brandName)
    }
}
