package com.lanvino.common.push.fcm

/** An IM shown from a push, kept so it can be matched when the account fetches its history. */
data class FcmMessage(val account: String, val sender: String, val unreadCount: Int, val body: String)
