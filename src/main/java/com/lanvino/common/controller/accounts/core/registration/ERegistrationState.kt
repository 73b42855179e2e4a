package com.lanvino.common.controller.accounts.core.registration

/** Placeholder until the registration framework lands (i06): an account's registration state. */
enum class ERegistrationState {
    Unregistered, Registering, Registered, RegistrationFailed
}
