package com.lanvino.common.observers

/** Asks the screen in front to request permissions on behalf of a part that has no screen. */
interface IPermissionObserver {
    fun onPermissionRequest(permission: String, requestCode: Int, explanation: String)
    fun onMultiplePermissionRequest(permissions: Set<String>, requestCode: Int, explanation: String)
}
