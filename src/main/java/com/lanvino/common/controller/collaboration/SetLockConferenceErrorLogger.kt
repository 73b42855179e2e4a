/*
 * Logs a failed lock conference request, with its throwable, as a CollaborationController error.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object SetLockConferenceErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("CollaborationController", "Set lock conference failed. Reason: ", e)
    }
}
