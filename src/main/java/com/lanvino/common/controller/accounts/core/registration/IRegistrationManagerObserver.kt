package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** Told by a registration manager, on the thread that changed it, of its channels' and account's state. */
interface IRegistrationManagerObserver {
    fun onChannelStateChanged(
        manager: AbstractRegistrationManager,
        channelId: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    )

    fun onStateChanged(manager: AbstractRegistrationManager, state: ERegistrationState)
}
