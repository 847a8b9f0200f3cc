package com.lanvino.common.controller.provisioning.core

/** Why the provisioning server did not log the user in: its HTTP answer (0 when none came) and a description. */
class ProvisioningError(val httpResponseCode: Int, val message: String) {
    override fun toString() = "ProvisioningError($httpResponseCode, $message)"
}
