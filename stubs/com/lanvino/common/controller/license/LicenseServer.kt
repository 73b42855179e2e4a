package com.lanvino.common.controller.license

/**
 * Stand-in for the vendor's licence server, which can't be had here. It always refuses: no
 * application is licensed.
 */
class LicenseServer {
    fun isLicensed(packageName: String): Boolean = false
}
