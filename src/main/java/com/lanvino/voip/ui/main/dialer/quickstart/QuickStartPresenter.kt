/*
 * getItems builds a new list from the current settings on every call. A settings observer,
 * attached in onSubscribe and detached in onUnsubscribe, fires ITEM_LIST_CHANGED when any of the
 * five settings that shape that list changes. phoneNumber is the only mutable state; it is
 * appended only to star codes that are called rather than sent as DTMF. Placing a call through
 * call() or executeStartCollabConference first compares the call count with MaxCallsAllowed. Each
 * completed call attempt or DTMF attempt fires EXECUTION_FINISHED and then DISMISS_ACTIONS_DIALOG.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.net.Uri
import com.lanvino.common.analytics.DialSourceConstants
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.EQuickStartItem
import java.util.EnumSet

/**
 * Runs the quick start menu's items: calls a custom item's number or a star code (followed by the number typed in
 * the dialer; a DTMF star code goes into the active call), hosts the user's conference, and hands out its link for
 * the calendar or the clipboard. A call's outcome is told as EXECUTION_FINISHED with a QuickStartScreen.Result.
 */
class QuickStartPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED, SHOW_INFO, EXECUTION_FINISHED, CALENDAR_INFO_READY, COPY_VCCS_URL_READY,
        SHOW_MAX_CALLS_REACHED_DIALOG, DISMISS_ACTIONS_DIALOG
    }

    /**
     * These getters read BriaGraph on each access, so hostLink always gives the link currently
     * set.
     */
    private val settings get() = BriaGraph.settings
    private val phoneCtrl get() = BriaGraph.phoneCtrl
    private val hostLink get() = settings.getStr(ESetting.CollabHostConferenceLink)
    private var phoneNumber = ""
    /**
     * The observer is kept in a field so that the same instance that was attached is passed to
     * detachObserver.
     */
    private val settingsObserver = ISettingsObserver { firePresenterEvent(Events.ITEM_LIST_CHANGED) }

    override fun onSubscribe() {
        settings.attachWeakObserver(settingsObserver, EnumSet.of(ESetting.QuickStartItems, ESetting.StarCodes,
            ESetting.FeatureCollaboration, ESetting.CollaborationEnabled, ESetting.CollabHostConferenceLink))
    }

    override fun onUnsubscribe() {
        settings.detachObserver(settingsObserver)
    }

    fun getItems() = QuickStartDataProvider(settings).items

    /** The number typed in the dialer. */
    fun setPhoneNumber(number: String) {
        phoneNumber = number
    }

    fun executeCustomQuickStartItem(item: QuickStartDataProvider.CustomQuickStartItem) =
        call(item.number.orEmpty(), DialSourceConstants.OTHER)

    fun hasConference() = BriaGraph.collaborationController.hasConferenceCall()

    /** Hosts the user's conference, unless the calls are at their maximum. */
    fun executeStartCollabConference() {
        // For example, with MaxCallsAllowed at 3 and 3 calls up, the dialog is shown and no
        // conference is started.
        if (atMaxCalls()) firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG) else startCollabAsHost()
    }

    fun startCollabAsHost() {
        // A rejected link is reported through SHOW_INFO, not through EXECUTION_FINISHED, so the
        // actions dialog stays open.
        if (!BriaGraph.collaborationController.startCollaboration(Uri.parse(hostLink), DialSourceConstants.OTHER)) {
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tCollab_Error_InvalidConference))
        }
    }

    /** The invitation text for a calendar event. */
    fun executeScheduleCollabConference() = offloadLightWork {
        // The text is the join invitation, a line break, then the host link.
        firePresenterEvent(Events.CALENDAR_INFO_READY, getString(R.string.tJoinMyConference) + "\n" + hostLink)
    }

    fun executeCopyConferenceLinkToClipboard() = offloadLightWork {
        firePresenterEvent(Events.COPY_VCCS_URL_READY, hostLink)
    }

    fun executeQuickStartItem(item: EQuickStartItem) = when (item) {
        EQuickStartItem.StartCollabConference -> executeStartCollabConference()
        EQuickStartItem.ScheduleCollabConference -> executeScheduleCollabConference()
        EQuickStartItem.CopyConferenceLinkToClipboard -> executeCopyConferenceLinkToClipboard()
        // These items are run by their own screens; reaching this branch only logs a warning.
        EQuickStartItem.StarCodes, EQuickStartItem.CallDefaultDevice -> Log.w(TAG, "$item is run by its screen")
    }

    fun callStarCode(code: String?, isDtmf: Boolean) {
        if (code == null) return
        // A DTMF code goes into the active call, and its failure message says that there is no
        // call. A dialled code is followed by the typed number: for example, "*72" with "100"
        // dials "*72100".
        if (isDtmf) finish(phoneCtrl.sendDtmf(code), getString(R.string.tQuickStartNoCallForDtmf))
        else call(code + phoneNumber, DialSourceConstants.STAR_CODE_MENU)
    }

    /**
     * The >= means that reaching the limit counts as full: with a limit of 2 and 2 calls, no
     * further call is placed.
     */
    private fun atMaxCalls() = phoneCtrl.callCount >= settings.getInt(ESetting.MaxCallsAllowed)

    private fun call(number: String, source: String) {
        if (atMaxCalls()) {
            firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG)
            return
        }
        val ok = phoneCtrl.call(number, null, "", CallData.ECallType.Generic, source)
        // On success the error text is empty; on failure it is the phone controller's last error
        // description.
        finish(ok, if (ok) "" else phoneCtrl.lastError.description)
    }

    private fun finish(ok: Boolean, error: String) {
        // The result carries the success flag, the menu title and the error text; the dismiss
        // event is fired after it.
        firePresenterEvent(Events.EXECUTION_FINISHED, QuickStartScreen.Result(ok, getString(R.string.tQuickStartMenu), error))
        firePresenterEvent(Events.DISMISS_ACTIONS_DIALOG)
    }

    private companion object {
        const val TAG = "QuickStartPresenter"
    }
}
