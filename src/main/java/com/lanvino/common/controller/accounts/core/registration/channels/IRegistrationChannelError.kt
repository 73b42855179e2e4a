package com.lanvino.common.controller.accounts.core.registration.channels

/** Why a channel failed: the channel, a code and a message for the user. */
interface IRegistrationChannelError {
    val channel: ERegistrationChannel
    val code: Int
    val message: String?
}
