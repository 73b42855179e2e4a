package com.lanvino.voip.composeui

import android.content.Context
import com.lanvino.common.util.AndroidUtils

/** The kind of device: a phone shows one pane, a larger screen the primary and secondary panes. */
enum class DeviceType {
    Phone,
    Tablet;

    companion object {
        fun of(context: Context): DeviceType = if (AndroidUtils.Screen.isPhone(context)) Phone else Tablet
    }
}
