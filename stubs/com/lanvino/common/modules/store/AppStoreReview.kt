// Stand-in of the app store's review service for this build: there is no store on the device, so its review
// page is never available.
package com.lanvino.common.modules.store

import android.app.Activity

object AppStoreReview {
    /** Opens the store's review of this app over [activity]; false when the store is not available. */
    fun launchReview(activity: Activity): Boolean = false
}
