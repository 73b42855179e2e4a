package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState

/** A channel's own state; [state] is what it means for registration, null while the channel is not set up. */
interface IRegistrationChannelState {
    val name: String
    val state: ERegistrationState?
}
