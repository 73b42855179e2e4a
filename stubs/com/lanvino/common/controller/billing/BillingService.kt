package com.lanvino.common.controller.billing

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid:
 * nothing is purchased and no subscription licenses the app, until a test's own call to
 * [purchase] or [subscriptionLicensing] says otherwise; only those calls report a change.
 */
class BillingService {
    private val mPurchases = mutableSetOf<String>()
    private var mChangeListener: (() -> Unit)? = null

    var isSubscriptionLicensing = false
        private set

    fun isPurchased(sku: String): Boolean = sku in mPurchases

    /** [listener] hears of each change of the purchases or of subscription licensing. */
    fun setChangeListener(listener: () -> Unit) {
        mChangeListener = listener
    }

    /** For tests only. */
    fun purchase(sku: String) {
        mPurchases.add(sku)
        mChangeListener?.invoke()
    }

    /** For tests only. */
    fun subscriptionLicensing(enabled: Boolean) {
        isSubscriptionLicensing = enabled
        mChangeListener?.invoke()
    }
}
