/*
 * Finishes chat setup when a value arrives. It stores the chat info given at construction as the
 * controller's conference chat info, logs that info, and fires the chat started notification. The
 * Optional's content is never read, so only the arrival of a value matters.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.Log

internal class XmppAccountInfoHandler(private val controller: CollaborationController,
                                      private val chatInfo: CollabXmppChatInfo) : (Optional<Long>) -> Unit {
    override fun invoke(optional: Optional<Long>) {
        controller.conferenceChatInfo = chatInfo

        Log.i("CollaborationController", "onXMPPAccountInfo: ${controller.conferenceChatInfo}")
        controller.fireOnCollabChatStarted()
    }
}
