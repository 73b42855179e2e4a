/*
 * Logs a failed video layout request as a CollaborationController error, under the mixer options
 * message.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object SetVideoLayoutErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "Mixer options command failed. Reason: ", e)
    }
}
