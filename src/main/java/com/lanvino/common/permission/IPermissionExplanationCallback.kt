package com.lanvino.common.permission

interface IPermissionExplanationCallback {
    /** The user cancelled the explanation shown before the request with [requestCode]. */
    fun explanationDialogCancelled(requestCode: Int)
}
