package com.lanvino.common.controller.settings.core.defaults

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * The brand's default of each setting ([ESetting.defaultValue]): what a setting reads as until it
 * is set, and what it goes back to when it is set to null.
 */
class SettingDefaults private constructor() : ISettingsReader<ESetting> {

    override fun getStr(key: ESetting): String? = key.defaultValue?.toString()

    companion object {
        private val INSTANCE = SettingDefaults()

        /** The defaults are the brand's, the same in every context of the app. */
        @JvmStatic
        fun get(context: Context): SettingDefaults = INSTANCE
    }
}
