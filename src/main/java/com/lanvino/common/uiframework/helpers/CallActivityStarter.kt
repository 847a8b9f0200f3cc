/*
 * Subscribes to the calls API announcements and adds one listener to each API they emit; each new
 * call reported to that listener starts the call activity with an active-call action.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.content.Intent
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log
import io.reactivex.disposables.Disposable

/** Brings the call screen up when a call begins, outgoing or incoming, once [ensureStarted] has been called. */
class CallActivityStarter(private val context: Context) {
    private var disposable: Disposable? = null

    private val listener = object : CallsApiAdapter() {
        override fun onNewCall(callInfo: CallInfo, isFirstCall: Boolean) {
            Log.d(TAG, "Call screen for $callInfo")
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a plain
            // context, not an activity.
            context.startActivity(Intent(context, ModuleClassFinder.getInstance().callActivityClass)
                .setAction("com.lanvino.voip.action.ACTIVE_CALL").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    @Synchronized
    fun ensureStarted() {
        // The synchronized null check means only the first call subscribes, so later calls add no
        // second listener; errors of the subscription are only logged.
        if (disposable == null) disposable = CallsApiExistenceNotifier.flowable.subscribe({ it.addListener(listener) }, { Log.fail(TAG, it) })
    }

    private companion object {
        const val TAG = "CallActivityStarter"
    }
}
