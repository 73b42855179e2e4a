package com.lanvino.common.controller.settings.gui

import android.content.Context
import android.content.SharedPreferences
import com.lanvino.common.controller.settings.branding.EGuiVisibility

/**
 * The visibility of each [EGuiElement], kept in its own SharedPreferences file. An element that
 * was never given one is [EGuiVisibility.Visible].
 */
class GuiVisibilityStore(context: Context) {

    private val mPrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("gui_visibility", Context.MODE_PRIVATE)

    fun getGuiVisibility(element: EGuiElement): EGuiVisibility =
        mPrefs.getString(element.name, null)?.let { EGuiVisibility.valueOf(it) } ?: EGuiVisibility.Visible

    fun setGuiVisibility(element: EGuiElement, visibility: EGuiVisibility) {
        mPrefs.edit().putString(element.name, visibility.name).apply()
    }
}
