package com.lanvino.common.util

import android.app.Activity
import android.content.Context
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import java.util.Locale

/**
 * Questions about the device and the app's state that Android answers.
 */
object AndroidUtils {
    /** Tablets start at this smallest width; narrower screens are phones. */
    private const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    /** The user's first preferred locale, as the app's resources see it. */
    fun getCurrentLocale(context: Context): Locale {
        return context.resources.configuration.locales.get(0) ?: Locale.getDefault()
    }

    /** True while one of the app's activities is in the foreground, in front of the user. */
    fun isAppOnForeground(): Boolean =
        BriaGraph.backgroundOrForegroundObservable.getCurrentState() === BackgroundOrForegroundState.Foreground

    fun isInPictureInPictureMode(activity: Activity): Boolean {
        return activity.isInPictureInPictureMode
    }

    object Screen {
        /** True on a phone-sized screen, false on a tablet. */
        fun isPhone(context: Context): Boolean {
            return context.resources.configuration.smallestScreenWidthDp < TABLET_MIN_SMALLEST_WIDTH_DP
        }
    }
}
