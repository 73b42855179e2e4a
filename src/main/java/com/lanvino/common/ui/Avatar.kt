package com.lanvino.common.ui

import android.content.Context
import androidx.core.graphics.drawable.IconCompat

/** Where a contact's picture comes from: a bitmap in memory, a content URI, or none. */
sealed class Avatar {
    object None : Avatar()

    class Bitmap(val bitmap: android.graphics.Bitmap) : Avatar()

    class Uri(val uri: String) : Avatar()

    /** The picture as an icon, or null when there is none. */
    fun toIconCompat(context: Context): IconCompat? = when (this) {
        None -> null
        is Bitmap -> IconCompat.createWithBitmap(bitmap)
        is Uri -> IconCompat.createWithContentUri(uri)
    }

    companion object {
        /** The buddy's picture, or [None] when it has none. */
        @JvmStatic
        fun of(bitmap: android.graphics.Bitmap?): Avatar = if (bitmap == null) None else Bitmap(bitmap)
    }
}
