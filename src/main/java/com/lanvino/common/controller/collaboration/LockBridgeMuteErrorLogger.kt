/*
 * Logs a failed setLockBridgeMute request, with its throwable, as a CollaborationController error.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object LockBridgeMuteErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "setLockBridgeMute failed.  Reason: ", e)
    }
}
