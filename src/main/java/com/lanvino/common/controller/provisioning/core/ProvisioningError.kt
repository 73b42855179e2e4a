package com.lanvino.common.controller.provisioning.core

/** Why a provisioning login failed: the server's answer, or the failure to reach it. */
class ProvisioningError(val message: String)
