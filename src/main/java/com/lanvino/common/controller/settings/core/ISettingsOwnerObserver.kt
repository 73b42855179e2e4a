package com.lanvino.common.controller.settings.core

/** Told when the settings pass to another owner (user), so data of the previous one is dropped. */
interface ISettingsOwnerObserver {
    fun onOwnerChanged()
}
