package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.modules.BriaGraph

/** The call screens. */
class BaseCallFragment {
    companion object {
        /** The tag call results go to when calls are shown beside the main screen (tablets). */
        const val MAIN_TAG = "MAIN_TAG"
    }
}

/** True on a tablet: the device ([Build.MODEL][android.os.Build.MODEL]) screen's smallest side is 600 dp or more. */
fun String.isTablet(): Boolean = BriaGraph.application.resources.configuration.smallestScreenWidthDp >= 600
