package com.lanvino.common.controller.billing

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid:
 * nothing is purchased and no subscription licenses the app, until a test's own call to
 * [purchase] or [subscriptionLicensing] says otherwise.
 */
class BillingService {
    private val mPurchases = mutableSetOf<String>()

    var isSubscriptionLicensing = false
        private set

    fun isPurchased(sku: String): Boolean = sku in mPurchases

    /** For tests only. */
    fun purchase(sku: String) {
        mPurchases.add(sku)
    }

    /** For tests only. */
    fun subscriptionLicensing(enabled: Boolean) {
        isSubscriptionLicensing = enabled
    }
}
