package com.lanvino.common.controller.billing

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide

/**
 * The app's purchases, as the app store's billing service reports them. Each change of them, or
 * of subscription licensing, is published as [CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED].
 */
class BillingCtrl(
    private val billingService: BillingService,
    publishSide: ICoordinatedEventAggregatorPublishSide
) : IBillingCtrlActions {
    init {
        billingService.setChangeListener {
            publishSide.sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null)
        }
    }

    /** Whether the app is licensed by an app-store subscription. */
    val isSubscriptionLicensingEnabled: Boolean
        get() = billingService.isSubscriptionLicensing

    override fun isPurchased(item: EBillingItem): Boolean = billingService.isPurchased(item.name)
}
