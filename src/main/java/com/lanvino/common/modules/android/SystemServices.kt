package com.lanvino.common.modules.android

import android.content.Context
import android.os.PowerManager

/** The Android system services the app reads. */
class SystemServices(context: Context) {
    val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
}
