package com.lanvino.common.controller.license

import android.content.Context

object LicenseUtil {
    /** This build is the paid edition: its paid features need a licence or a purchase. */
    @JvmStatic
    fun getAppBaseLicenseType(context: Context): EBaseLicenseType = EBaseLicenseType.ePaid
}
