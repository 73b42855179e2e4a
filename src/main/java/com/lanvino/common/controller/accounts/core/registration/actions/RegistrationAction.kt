package com.lanvino.common.controller.accounts.core.registration.actions

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext

/** One queued action of a registration channel, with the request it belongs to. */
open class RegistrationAction(val action: ERegistrationAction, val requestContext: RegistrationRequestContext) {
    override fun toString(): String = "$action (${requestContext.origin.name})"
}
