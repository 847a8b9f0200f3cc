package com.lanvino.common.controller.billing

import android.content.Intent
import com.lanvino.common.util.Log

/**
 * The app's billing controller. The app-store billing service is not part of this build, so no store is found and
 * no purchase is ever confirmed: every item reads as not purchased.
 */
class BillingCtrl : IBillingCtrlActions {
    override fun isPurchased(item: EBillingItem) = false

    /** A store's purchase screen reports back here; with no store none is ever opened, so no result is ours. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("BillingCtrl", "activity result $requestCode/$resultCode: no store purchase pending")
    }
}
