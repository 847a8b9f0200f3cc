package com.lanvino.common.controller.billing

/**
 * The app's billing controller. The app-store billing service is not part of this build, so no store is found and
 * no purchase is ever confirmed: every item reads as not purchased.
 */
class BillingCtrl : IBillingCtrlActions {
    override fun isPurchased(item: EBillingItem) = false
}
