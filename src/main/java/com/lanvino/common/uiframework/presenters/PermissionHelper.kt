package com.lanvino.common.uiframework.presenters

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lanvino.common.util.Log

/**
 * Runs a presenter's work that needs a permission: at once when it is held, else after asking the user through the
 * presenter's screen (its permission request observer). The answer comes back with the request code.
 */
class PermissionHelper internal constructor(private val presenter: AbstractPresenter) {

    private class Pending(val granted: () -> Unit, val denied: () -> Unit)

    private val pending = HashMap<Int, Pending>()

    fun executeDependingOnPermission(
        permission: String,
        granted: () -> Unit,
        denied: () -> Unit,
        requestCode: Int,
        explanation: String
    ) {
        if (ContextCompat.checkSelfPermission(presenter.context, permission) == PackageManager.PERMISSION_GRANTED) {
            granted()
            return
        }
        pending[requestCode] = Pending(granted, denied)
        if (!presenter.requestPermission(permission, requestCode, explanation)) {
            Log.w(TAG, "No screen to ask for $permission")
            pending.remove(requestCode)
            denied()
        }
    }

    internal fun onRequestPermissionsResult(requestCode: Int, results: IntArray) {
        val waiting = pending.remove(requestCode) ?: return
        if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) waiting.granted() else waiting.denied()
    }

    internal fun explanationDialogCancelled(requestCode: Int) {
        pending.remove(requestCode)?.denied?.invoke()
    }

    private companion object {
        const val TAG = "PermissionHelper"
    }
}
