package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl

/** The app's chat: its group rooms. */
class ChatApi(accounts: IAccounts) {
    val chatRoomApi = ChatRoomApiImpl(accounts)
}
