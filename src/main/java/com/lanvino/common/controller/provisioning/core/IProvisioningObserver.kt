package com.lanvino.common.controller.provisioning.core

interface IProvisioningObserver {
    /** Provisioning.loginState changed. */
    fun onProvisioningStateChanged()

    /** A log-in failed; the state is back to LoggedOut. */
    fun onProvisioningError(error: ProvisioningError)
}
