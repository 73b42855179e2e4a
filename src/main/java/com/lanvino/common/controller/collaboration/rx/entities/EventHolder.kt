package com.lanvino.common.controller.collaboration.rx.entities

/** One engine event of the conference API, with the account and conference it came for. */
data class EventHolder<T>(val accountId: Int, val conferenceHandle: Long, val event: T)
