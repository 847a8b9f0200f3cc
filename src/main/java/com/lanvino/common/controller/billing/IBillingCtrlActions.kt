package com.lanvino.common.controller.billing

interface IBillingCtrlActions {
    /** True when the store confirms a purchase of [item] by this user. */
    fun isPurchased(item: EBillingItem): Boolean
}
