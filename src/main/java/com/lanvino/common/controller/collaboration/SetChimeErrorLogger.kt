/*
 * Logs a failed setChime request, with its throwable, as a CollaborationController error.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object SetChimeErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "setChime failed.  Reason: ", e)
    }
}
