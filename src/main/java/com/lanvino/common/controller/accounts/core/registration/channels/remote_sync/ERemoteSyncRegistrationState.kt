/*
 * Remote sync channel states, each tied to one registration state, and the mapping from the
 * engine's remote sync connection states.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.remotesync.ERemoteSyncState

enum class ERemoteSyncRegistrationState(override val state: ERegistrationState?) : IRegistrationChannelState {
    Disconnected(ERegistrationState.Unregistered),
    /**
     * Maps to Registering, so entering it arms the base channel's 30 second timeout.
     */
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    ConnectionFailed(ERegistrationState.RegistrationFailed),
}

/**
 * One-to-one: each engine state gives exactly one channel state, for example Failed gives
 * ConnectionFailed.
 */
fun mapSdkConnectionStateToChannelState(state: ERemoteSyncState): ERemoteSyncRegistrationState = when (state) {
    ERemoteSyncState.Connecting -> ERemoteSyncRegistrationState.Connecting
    ERemoteSyncState.Connected -> ERemoteSyncRegistrationState.Connected
    ERemoteSyncState.Disconnected -> ERemoteSyncRegistrationState.Disconnected
    ERemoteSyncState.Failed -> ERemoteSyncRegistrationState.ConnectionFailed
}
