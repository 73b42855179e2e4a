package com.lanvino.common.controller.billing

/** The app's purchases, as the app store's billing service reports them. */
class BillingCtrl(private val billingService: BillingService) : IBillingCtrlActions {
    /** Whether the app is licensed by an app-store subscription. */
    val isSubscriptionLicensingEnabled: Boolean
        get() = billingService.isSubscriptionLicensing

    override fun isPurchased(item: EBillingItem): Boolean = billingService.isPurchased(item.name)
}
