package com.lanvino.common.controller.billing

/** The items the app sells in the app store. */
enum class EBillingItem {
    BroadWorksFeature
}
