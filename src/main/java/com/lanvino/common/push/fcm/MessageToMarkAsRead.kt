package com.lanvino.common.push.fcm

/** An IM shown from a push that the user marked as read, from the notification's extras. */
data class MessageToMarkAsRead(
    val conversationId: Long,
    val notificationId: Int,
    val text: String,
    val receivingAccount: String,
    val sendingAccount: String?,
    val sentTime: Long
)
