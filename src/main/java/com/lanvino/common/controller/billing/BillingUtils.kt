package com.lanvino.common.controller.billing

object BillingUtils {
    /** This build carries no app-store billing client, so billing is never available. */
    @JvmStatic
    fun isBillingAvailable(): Boolean = false
}
