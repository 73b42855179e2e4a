package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext

/** Told by a channel, on the thread that changed it, of each state change and of its end. */
interface IRegistrationChannelObserver {
    fun onChannelStateChanged(channel: AbstractRegistrationChannel, requestContext: RegistrationRequestContext)

    fun onDestroyed(channel: AbstractRegistrationChannel, requestContext: RegistrationRequestContext?)
}
