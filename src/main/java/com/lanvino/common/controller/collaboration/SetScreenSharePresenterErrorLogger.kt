/*
 * Logs a failed screen share presenter command, with its throwable, as a CollaborationController
 * error.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object SetScreenSharePresenterErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "Screen share command failed. Reason: ", e)
    }
}
