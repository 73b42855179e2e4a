package com.lanvino.common.controller.im

/** Which conversation a message or notification belongs to. */
sealed class ConversationId {
    data class OneOnOneId(val id: Long) : ConversationId()
}
