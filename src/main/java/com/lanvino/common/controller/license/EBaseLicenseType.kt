package com.lanvino.common.controller.license

/** How the app is licensed at base: free, on trial, or paid (its features need a licence). */
enum class EBaseLicenseType {
    eFree,
    eTrial,
    ePaid
}
