package com.lanvino.common.controller.provisioning.core

interface IProvisioningObserver {
    /** [Provisioning.loginState] changed. */
    fun onProvisioningStateChanged()

    /** A login failed; the state is back to [EProvisioningState.LoggedOut]. */
    fun onProvisioningError(error: ProvisioningError)
}
