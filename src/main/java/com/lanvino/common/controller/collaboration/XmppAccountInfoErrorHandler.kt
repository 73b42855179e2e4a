/*
 * Handles a failure to obtain XMPP account info. It logs the error message at info level, then
 * reports the XMPP connection error string through the controller.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.R
import com.lanvino.common.util.Log

internal class XmppAccountInfoErrorHandler(private val controller: CollaborationController) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.i("CollaborationController", "onXMPPAccountInfo: Error" + error.message)
        controller.fireOnCollabError(R.string.tCollab_Error_XmppConnection)
    }
}
