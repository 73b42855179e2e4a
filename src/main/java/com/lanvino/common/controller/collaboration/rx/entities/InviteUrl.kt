package com.lanvino.common.controller.collaboration.rx.entities

/** The join link of the user's own conference. */
class InviteUrl(val url: String)
