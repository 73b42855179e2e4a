/*
 * Handles errors from starting a collaboration call. A CollabConferenceFailure logs its failure
 * reason and reports the XMPP connection error string through the controller. Any other throwable
 * is passed to Log.fail.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.util.Log

internal class NewCallErrorHandler(private val controller: CollaborationController) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        if (e is CollabConferenceFailure) {
            Log.e("CollaborationController", "XMPP failure. Reason: ${e.failureReason}")
            controller.fireOnCollabError(R.string.tCollab_Error_XmppConnection)
        } else {
            Log.fail("CollaborationController", e)
        }
    }
}
