package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LogoutByUserAction

/** The presenter of a main coordinator (phone or tablet): what its drawer and toolbar act on. */
abstract class AbstractMainCoordinatorPresenter : AbstractKotlinPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ACCOUNT_INFO_UPDATED,
        ACTIVE_CALL_CHANGED,
        MUTE_BUTTON_UPDATED,
        OUTPUT_BUTTON_UPDATED,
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
}
