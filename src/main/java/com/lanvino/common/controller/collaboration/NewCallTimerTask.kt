package com.lanvino.common.controller.collaboration

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.SipAddressUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.TimerTask

/**
 * Starts the conference chat once the chat account has had time to come up: [account] joins the
 * conference's chat room, and the controller then holds the room as its chat info.
 */
internal class NewCallTimerTask(
    private val info: VccsConference.XMPPAccountInfoEvent,
    private val controller: CollaborationController,
    private val account: Account
) : TimerTask() {

    override fun run() {
        // The conference ended while the chat account came up: no chat, and no temporary account left
        if (!controller.hasConferenceCall()) {
            if (account.isTemporary) controller.mAccountsC.deleteAccount(account)
            return
        }
        val chatInfo = CollabXmppChatInfo(info.chatRoomJid, "${SipAddressUtils.getUser(info.userName)}@${info.domain}")
        controller.mInitCollabChatDisposable?.dispose()
        controller.mInitCollabChatDisposable = Single.fromCallable {
            val chatRoomApi = controller.chatApi.chatRoomApi
            val room = chatRoomApi.addRoom(account, info.chatRoomJid, info.displayName, emptyList())
            chatRoomApi.joinRooms(listOf(room.id))
            Optional.of(room.id)
        }
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterSuccess { controller.mCollabXmppChatInfoSubject.onNext(Optional.of(chatInfo)) }
            .subscribe(XmppAccountInfoHandler(controller, chatInfo), XmppAccountInfoErrorHandler(controller))
    }
}
