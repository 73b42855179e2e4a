/*
 * Lets callers ask whether one app-store item has been bought.
 */
package com.lanvino.common.controller.billing

interface IBillingCtrlActions {
    fun isPurchased(item: EBillingItem): Boolean
}
