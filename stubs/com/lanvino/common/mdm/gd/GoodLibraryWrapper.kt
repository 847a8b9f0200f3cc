// Stand-in of the MDM container's library for this build: there is no container to hand the activity to.
package com.lanvino.common.mdm.gd

import android.app.Activity
import com.lanvino.common.util.Log

object GoodLibraryWrapper {
    /** The container would attach its fragment to [activity]; with no container the activity runs on its own. */
    @JvmStatic
    fun startGdFragment(activity: Activity) {
        Log.d("GoodLibraryWrapper", "no MDM container: ${activity.localClassName} starts without it")
    }
}
