/*
 * Extends the phone coordinator with controls inflated into its toolbar on create: an account
 * area, a mute button and an audio output button, each acting through TabletCoordinatorPresenter.
 * On start, the account area is bound to the presenter's account streams and the call buttons are
 * refreshed; after that, presenter events keep the buttons current. The account area opens
 * ACCOUNT_SELECT for a result, and the chosen account comes back through onNewMessageObject.
 */
package com.lanvino.voip.ui.main.coordinator

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen.ToolbarNavigationAction
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.EAudioOutput
import com.lanvino.voip.ui.call.presenters.show
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

/**
 * The main coordinator on a large screen: the same drawer, content and navigation, and in the toolbar the primary
 * account's status, which opens the account choice, and during a call the mute and audio output buttons.
 */
class TabletCoordinatorScreen : MainCoordinatorScreen() {
    /**
     * The cast holds because getPresenterClass returns TabletCoordinatorPresenter.
     */
    private val tablet get() = presenter as TabletCoordinatorPresenter
    /**
     * These three are set in onCreate; onStart, the event handlers and the click listeners all
     * rely on that having run.
     */
    private lateinit var account: View
    private lateinit var mute: Button
    private lateinit var output: ImageButton

    override fun getPresenterClass() = TabletCoordinatorPresenter::class.java

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.TabletMenu

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        activity.layoutInflater.inflate(R.layout.tablet_coordinator_toolbar, toolbar)
        account = toolbar.findViewById(R.id.tablet_account)
        mute = toolbar.findViewById(R.id.tablet_mute)
        output = toolbar.findViewById(R.id.tablet_output)
        // The selected account comes back as an AccountSelectScreen.Result in onNewMessageObject.
        account.setOnClickListener { showScreenForResult(EMainScreenList.ACCOUNT_SELECT, 8, tablet.accountSelectData) }
        mute.setOnClickListener { tablet.toggleMuteState() }
        output.setOnClickListener { chooseOutput() }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        val icon = account.findViewById<ImageView>(R.id.tablet_account_icon)
        val name = account.findViewById<TextView>(R.id.tablet_account_name)
        val status = account.findViewById<TextView>(R.id.tablet_account_status)
        tablet.primaryAccountSelectorVisible.subscribeOnStart(mStartStopDisposables) { account.show(it) }
        tablet.accountStatusIcon.subscribeOnStart(mStartStopDisposables) { icon.setImageResource(it) }
        tablet.primaryAccountName.subscribeOnStart(mStartStopDisposables) { name.text = it }
        tablet.accountStatus.subscribeOnStart(mStartStopDisposables) { status.text = it }
        // Refreshed on every start so the buttons match the call state even without a new
        // ACTIVE_CALL_CHANGED event.
        updateCallButtons()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            Events.ACTIVE_CALL_CHANGED -> updateCallButtons()
            // The first value of the pair enables the button and the second sets its activated
            // state.
            Events.MUTE_BUTTON_UPDATED -> (event.data as Pair<Boolean, Boolean>).let { mute.isEnabled = it.first; mute.isActivated = it.second }
            // The first value of the pair enables the button and the second is the icon of the
            // current output.
            Events.OUTPUT_BUTTON_UPDATED -> (event.data as Pair<Boolean, Drawable>).let { output.isEnabled = it.first; output.setImageDrawable(it.second) }
            else -> {}
        }
    }

    /** The call buttons show while a call is active, in its mute state and output. */
    private fun updateCallButtons() {
        // Both buttons are hidden whenever the presenter reports that no call is active.
        mute.show(!tablet.isNotInCall)
        output.show(!tablet.isNotInCall)
        tablet.updateMuteButton()
        tablet.updateOutputButton()
    }

    /** Speaker and at most one other output: the speaker goes on or off; else the user picks the output. */
    private fun chooseOutput() {
        val outputs = tablet.getSupportedOutputDevices().toList()
        // No outputs, one output, or the speaker plus exactly one other output just toggles the
        // speaker. Three outputs, or two without the speaker, open the choice dialog.
        if (outputs.size <= 1 || outputs.size == 2 && EAudioOutput.SPEAKER in outputs) return tablet.toggleSpeaker()
        // The label list is built in the same order as outputs, so the tapped index picks the
        // matching device.
        AlertDialog.Builder(activity).setTitle(R.string.tAudioOutput)
            .setItems(outputs.map { getString(it.label) }.toTypedArray()) { _, which -> tablet.setOutputDevice(outputs[which].output) }
            .show()
    }

    override fun onNewMessageObject(result: Any, sender: IScreenEnum) {
        // Any other result goes on to the base screen.
        if (result is AccountSelectScreen.Result) tablet.finishAccountSelection(result.account) else super.onNewMessageObject(result, sender)
    }
}
