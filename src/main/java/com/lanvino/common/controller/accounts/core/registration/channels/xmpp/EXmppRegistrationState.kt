/*
 * XMPP channel states and what each means for the account's registration.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

enum class EXmppRegistrationState(override val state: ERegistrationState?) : IRegistrationChannelState {
    Deleted(null),
    Created(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    /**
     * Counts as Unregistered, so unregisterAction() skips a second logout.
     */
    Unregistering(ERegistrationState.Unregistered),
    Unregistered(ERegistrationState.Unregistered),
    /**
     * Null meaning, like Deleted, while the engine account is being removed.
     */
    Deleting(null),
}
