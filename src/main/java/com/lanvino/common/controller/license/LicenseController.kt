package com.lanvino.common.controller.license

import android.content.Context

/** Whether the licence server grants this app a licence. */
class LicenseController(private val context: Context, private val licenseServer: LicenseServer) {
    val isLicensed: Boolean
        get() = licenseServer.isLicensed(context.packageName)
}
