/*
 * Handles a call recording failure. It logs a warning with the throwable's string form, then
 * reports the call recording error string through the controller.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.R
import com.lanvino.common.util.Log

internal class SetRecordingCallErrorHandler(private val controller: CollaborationController) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.w("CollaborationController", "Call recording failed. Reason: $e")
        controller.fireOnCollabError(R.string.tCollab_Error_CallRecording)
    }
}
