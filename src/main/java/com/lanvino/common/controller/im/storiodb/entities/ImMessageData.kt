package com.lanvino.common.controller.im.storiodb.entities

/**
 * One IM of a conversation. [fcmNotified]: known only from a push so far; the message that comes
 * later over XMPP takes its place.
 */
data class ImMessageData(
    val conversationId: Long,
    val remoteAddress: String?,
    val message: String?,
    val outgoing: Boolean,
    val fcmNotified: Boolean = false,
    @Volatile var read: Boolean = outgoing
)
