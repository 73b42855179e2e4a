/*
 * Logs a failed video resolution request as a CollaborationController error, under the mixer
 * options message.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object VideoResolutionErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "Mixer options command failed. Reason: ", e)
    }
}
