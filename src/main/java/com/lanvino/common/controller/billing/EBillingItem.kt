package com.lanvino.common.controller.billing

/** What can be bought in the app store. */
enum class EBillingItem {
    /** The BroadWorks services (settings, call logs, enterprise directory). */
    BroadWorksFeature
}
