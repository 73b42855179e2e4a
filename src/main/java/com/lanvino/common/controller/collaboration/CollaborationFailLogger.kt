package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

/**
 * Handler to log any collaboration failures
 */
internal object CollaborationFailLogger : (Throwable) -> Unit {
    /**
     * Used as an error callback; it records the failure but shows the user nothing.
     */
    override fun invoke(e: Throwable) {
        Log.fail("CollaborationController", e)
    }
}
