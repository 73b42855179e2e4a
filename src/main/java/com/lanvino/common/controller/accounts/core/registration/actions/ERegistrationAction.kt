package com.lanvino.common.controller.accounts.core.registration.actions

/** The actions a registration channel queues; StateChange carries an engine event to the channel's thread. */
enum class ERegistrationAction {
    Create,
    Register,
    Unregister,
    Delete,
    Destroy,
    StateChange,
}
