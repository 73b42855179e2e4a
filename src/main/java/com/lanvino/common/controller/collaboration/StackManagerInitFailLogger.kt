/*
 * Passes a stack manager initialization failure to Log.fail under the CollaborationController tag.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.Log

internal object StackManagerInitFailLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.fail("CollaborationController", e)
    }
}
