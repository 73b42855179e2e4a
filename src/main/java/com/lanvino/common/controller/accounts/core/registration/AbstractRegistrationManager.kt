package com.lanvino.common.controller.accounts.core.registration

/** Placeholder until the registration framework lands (i06). */
abstract class AbstractRegistrationManager {
    class RegistrationChannelId
}
