package com.lanvino.common.controller.accounts.core.registration.channels

/** Placeholder until the registration framework lands (i06): one channel's registration state. */
interface IRegistrationChannelState
