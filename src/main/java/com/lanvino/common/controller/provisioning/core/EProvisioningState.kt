/*
 * Provisioning.loginState: LoggingIn during a fetch, LoggedIn while the settings have an owner.
 */
package com.lanvino.common.controller.provisioning.core

enum class EProvisioningState {
    LoggedOut,
    LoggingIn,
    LoggedIn
}
