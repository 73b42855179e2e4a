/*
 * Logs a failed kick participant request, with its throwable, as a CollaborationController error.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object KickParticipantErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "Kick participant failed. Reason: ", e)
    }
}
