package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.util.Utils

/** How this build of the app is configured. */
class ClientConfig(context: Context) {
    /** True for a debuggable build: errors meant for developers are shown too. */
    val isDebugMode: Boolean = Utils.Build.isDebug(context)
}
