/*
 * Logs a failed network recording request, with its throwable, as a CollaborationController error.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object SetNetworkRecordingErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "Set network recording failed. Reason: ", e)
    }
}
