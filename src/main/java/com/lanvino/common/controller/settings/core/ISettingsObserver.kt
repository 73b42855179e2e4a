package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting

/** Told, on the writer's thread, which of the settings it watches have just changed. */
fun interface ISettingsObserver {
    fun onSettingsChanged(changedSettings: MutableSet<ESetting>)
}
