// Stand-in of the MDM container's inter-app services (AppKinetics) for this build: there is no container, so no
// app of it can take a request.
package com.lanvino.common.mdm.gd.appkinetics

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException

object AppKineticsHandler {
    /** A dialog handing [url] to the container's browser; with no container there is none to hand it to. */
    fun createDialogForBrowserHandler(activity: Activity, url: String?): Dialog =
        throw NoGoodServiceAppFoundException("no MDM container browser for $url")

    fun createNotFoundErrorDialog(activity: Activity): Dialog =
        AlertDialog.Builder(activity).setMessage("No app of the MDM container can open this.")
            .setPositiveButton(android.R.string.ok, null).create()
}
