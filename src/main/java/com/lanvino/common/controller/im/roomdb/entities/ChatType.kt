package com.lanvino.common.controller.im.roomdb.entities

/** The kind of a conversation; [typeId] is how it is stored and handed to screens. */
enum class ChatType(val typeId: Int) {
    XMPP(1),
    SIP(2),
    SMS(3),
    SMS_API(4)
}
