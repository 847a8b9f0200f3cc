package com.lanvino.voip.ui.main.coordinator

import android.Manifest
import android.content.Intent
import com.lanvino.common.analytics.DialSourceConstants
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.BriaVoipServiceIntent
import com.lanvino.common.util.LogoutByUserAction
import com.lanvino.voip.R

/** The presenter of a main coordinator (phone or tablet): what its drawer and toolbar act on. */
abstract class AbstractMainCoordinatorPresenter : AbstractKotlinPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ACCOUNT_INFO_UPDATED,
        ACTIVE_CALL_CHANGED,
        MUTE_BUTTON_UPDATED,
        OUTPUT_BUTTON_UPDATED,
    }

    /** The SIP stack starts once the phone state may be read (ControllerAndSipStackInitializer): asked for at start. */
    override fun onSubscribe() {
        requestOnePermission(Manifest.permission.READ_PHONE_STATE, REQUEST_READ_PHONE_STATE, getString(R.string.tPermissionPhoneState))
    }

    /** Asks the coordinator screen to request [permission]. */
    protected fun requestOnePermission(permission: String, requestCode: Int, rationale: String) {
        requestPermission(permission, requestCode, rationale)
    }

    /** Exit: the app shuts down. */
    fun exit() = BriaGraph.application.shutDown()

    /** The user's own log-out (the drawer's item). */
    fun logOut() {
        LogoutByUserAction.note()
        BriaGraph.provisioning.logOut()
    }

    /**
     * Calls [number] from the account [accountIdentifier] (the primary one when none), as the call shortcut and the
     * missed call's call-back action ask; [clearMissedCalls] clears the missed-call notification as dismissing it does.
     * Null when the call is placed, else why not.
     */
    fun call(number: String, accountIdentifier: String?, clearMissedCalls: Boolean): String? {
        val placed = BriaGraph.phoneCtrl.call(number, BriaGraph.accounts.getAccount(accountIdentifier), "", DialSourceConstants.EXTERNAL)
        if (clearMissedCalls) BriaGraph.notificationsHandler.handleAction(Intent(BriaVoipServiceIntent.ACTION_CALL_LOG_DISMISS))
        return if (placed) null else BriaGraph.phoneCtrl.lastError.description
    }

    private companion object {
        const val REQUEST_READ_PHONE_STATE = 112
    }
}
