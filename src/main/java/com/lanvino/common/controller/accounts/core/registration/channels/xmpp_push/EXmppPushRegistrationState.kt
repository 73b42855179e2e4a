/*
 * Maps each step of the XMPP push channel's lifecycle to the account-wide registration state it
 * reports through IRegistrationChannelState. Several steps collapse to Unregistered, and Deleted
 * and Deleting report null.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** Configured: the server has a push component; Created: the device token is registered with it. */
enum class EXmppPushRegistrationState(override val state: ERegistrationState?) : IRegistrationChannelState {
    Deleted(null),
    Configured(ERegistrationState.Unregistered),
    Creating(ERegistrationState.Unregistered),
    Created(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    /**
     * Unregistering already reports Unregistered, because the account state has no step of its own
     * for it.
     */
    Unregistering(ERegistrationState.Unregistered),
    Unregistered(ERegistrationState.Unregistered),
    Deleting(null),
}
