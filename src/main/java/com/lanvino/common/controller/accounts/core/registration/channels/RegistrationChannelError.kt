/*
 * Plain value of a channel failure, compared and printed by its three fields.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

data class RegistrationChannelError(
    override val channel: ERegistrationChannel,
    override val code: Int,
    override val message: String?
) : IRegistrationChannelError
