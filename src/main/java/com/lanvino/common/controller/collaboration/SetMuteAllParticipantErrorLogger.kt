/*
 * Logs a failed setMuteAllParticipant request, with its throwable, as a CollaborationController
 * error.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object SetMuteAllParticipantErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "setMuteAllParticipant failed.  Reason: ", e)
    }
}
