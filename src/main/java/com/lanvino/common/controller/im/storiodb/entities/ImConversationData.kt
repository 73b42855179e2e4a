package com.lanvino.common.controller.im.storiodb.entities

/** A stored IM conversation; [participants] is its key, `XMPP|<account>|<remote address>`. */
data class ImConversationData(val id: Long, val participants: String)
