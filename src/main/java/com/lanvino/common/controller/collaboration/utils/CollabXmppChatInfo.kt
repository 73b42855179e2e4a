package com.lanvino.common.controller.collaboration.utils

/** The conference's chat room, and the `user@domain` of the chat account used in it. */
data class CollabXmppChatInfo(val chatRoomJid: String, val username: String)
