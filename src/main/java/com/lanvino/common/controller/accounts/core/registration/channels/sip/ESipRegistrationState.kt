/*
 * SIP channel states and what each means for the account's registration.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

enum class ESipRegistrationState(override val state: ERegistrationState?) : IRegistrationChannelState {
    /**
     * Null meaning: no engine account exists, and no timeout is armed.
     */
    Deleted(null),
    Created(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    /**
     * Counts as Registered for the account, like Registered.
     */
    RegisteredOutboundOnly(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    /**
     * Already counts as Unregistered while the engine is still unregistering.
     */
    Unregistering(ERegistrationState.Unregistered),
    Unregistered(ERegistrationState.Unregistered),
}
