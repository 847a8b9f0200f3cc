package com.lanvino.common.permission

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.lanvino.common.R

/**
 * The dialog shown before a permission request: the caller's MESSAGE, OK asks the system for PERMISSIONS_TO_REQUEST
 * with REQUEST_CODE, Cancel tells the activity (an [IPermissionExplanationCallback]).
 */
object PermissionExplanationDialogBuilder {

    fun build(activity: Activity, bundle: Bundle): Dialog {
        val requestCode = bundle.getInt("REQUEST_CODE")
        val permissions = bundle.getStringArray("PERMISSIONS_TO_REQUEST") ?: emptyArray()
        return AlertDialog.Builder(activity)
            .setMessage(bundle.getString("MESSAGE"))
            .setCancelable(false)
            .setPositiveButton(R.string.tOk) { _, _ -> ActivityCompat.requestPermissions(activity, permissions, requestCode) }
            .setNegativeButton(R.string.tCancel) { _, _ ->
                (activity as? IPermissionExplanationCallback)?.explanationDialogCancelled(requestCode)
            }
            .create()
    }
}
