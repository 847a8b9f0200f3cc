package com.lanvino.voip.ui.call

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.helpers.CallUiActive
import com.lanvino.common.uiframework.helpers.QuickRensponseActive
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uiframework.screens.ScreenFlow
import com.lanvino.common.util.Log
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.databinding.CallCoordinatorScreenBinding
import com.lanvino.voip.ui.call.helpers.EAudioOutput
import com.lanvino.voip.ui.call.presenters.changes
import com.lanvino.voip.ui.call.presenters.show
import io.reactivex.schedulers.Schedulers

/**
 * The call activity's top screen: the account, who the call is with, its state, encryption and quality (the widgets),
 * and the controls: answer (while a call rings), hang up, mute, hold, speaker, swap and merge. It takes the answer
 * and decline of the incoming-call notification, and closes the activity once no call is left. While a call rings it
 * offers the quick responses: one declines the call and sends its text to the caller.
 */
class CallCoordinatorScreen : AbstractScreen<AbstractPresenter, CallCoordinatorScreenBinding>(), ICoordinator {
    private val settings = BriaGraph.settings
    private val phoneCtrl = BriaGraph.phoneCtrl
    private val callsApi = phoneCtrl.callsApi
    private val accountBarWidget = BriaSipGraph.accountBarWidget()
    private val callStateWidget = BriaSipGraph.callStateWidget()
    private val callQualityWidget = BriaSipGraph.callQualityWidget()
    private val encryptionSymbolWidget = BriaSipGraph.encryptionSymbolWidget()
    private val swapCallsWidget = BriaSipGraph.swapCallsWidget()
    private val mergeCallsWidget = BriaSipGraph.mergeCallsWidget()

    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle() = ""

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = CallCoordinatorScreenBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        with(binding) {
            accountBarWidget.onCreate(callAccountBar)
            callStateWidget.onCreate(callRemoteName, callRemoteAddress, callState)
            callQualityWidget.onCreate(callQuality)
            encryptionSymbolWidget.onCreate(callEncryption)
            swapCallsWidget.onCreate(callSwap)
            mergeCallsWidget.onCreate(callMerge)
            callAnswer.setOnClickListener { callsApi.answer() }
            callHangup.setOnClickListener { callsApi.mostImportantCall?.let { callsApi.hangup(it.callId) } }
            callMute.setOnClickListener { callsApi.setMicMuteState(!phoneCtrl.isMicrophoneMuted) }
            callHold.setOnClickListener {
                callsApi.activeCall?.let { if (it.isLocalHold) callsApi.resume(it.callId) else callsApi.hold(it.callId) }
            }
            callSpeaker.setOnClickListener { callsApi.toggleSpeakerByUser() }
            BriaGraph.quickResponseHelper.quickResponseItems.forEach { item ->
                callQuickResponses.addView(Button(activity).apply { text = item.text; setOnClickListener { declineWith(item.text) } })
            }
        }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        accountBarWidget.onStart(startStopScope)
        callStateWidget.onStart(startStopScope)
        callQualityWidget.onStart(startStopScope)
        encryptionSymbolWidget.onStart(startStopScope)
        swapCallsWidget.onStart(startStopScope)
        mergeCallsWidget.onStart(startStopScope)
        collectOnStart(callsApi.changes(), startStopScope) { updateControls() }
    }

    override fun onResume() {
        super.onResume()
        CallUiActive.setActive(true)
    }

    override fun onPause(activityFinishing: Boolean) {
        CallUiActive.setActive(false)
        super.onPause(activityFinishing)
    }

    private fun updateControls() {
        if (callsApi.calls.isEmpty()) {
            activity.finish()
            return
        }
        val active = callsApi.activeCall
        val output = phoneCtrl.phoneAudioOutput
        with(binding) {
            callAnswer.show(callsApi.incomingCall != null)
            callQuickResponses.show(callsApi.incomingCall != null)
            callMute.isActivated = phoneCtrl.isMicrophoneMuted
            callHold.isEnabled = active?.state == CallInfo.ECallState.ACTIVE
            callHold.isActivated = active?.isLocalHold == true
            callSpeaker.isActivated = output == EPhoneAudioOutput.eSpeakerPhone
            callSpeaker.setImageDrawable(EAudioOutput.findByMediaInfo(output).loadPlainIcon(activity, ESetting.ColorSelection, BriaGraph.coloring, settings))
        }
    }

    /**
     * Declines the ringing call as its decline does and sends [text] to the caller in their conversation on the call's
     * account: an IM, else an SMS to the number; where the account sends neither, the user is told and the call rings on.
     */
    private fun declineWith(text: String) {
        val call = callsApi.incomingCall ?: return
        val account = call.account
        val (type, to) = when {
            account?.getBool(EAccountSetting.IsIMPresence) == true -> ChatType.SIP to call.remoteUser
            account?.getBool(EAccountSetting.IsSMS) == true -> ChatType.SMS to call.searchData
            else -> return toastLong(R.string.tCallQuickResponsesErrorHint)
        }
        QuickRensponseActive.quickResponseChosen()
        phoneCtrl.incomingVoipCallDeclined(call.callId)
        ChatInitializer(BriaGraph.imData, BriaGraph.chatApi, BriaGraph.accounts)
            .parse(ChatInitializer.bundleFor(account, to, type)).subscribeOn(Schedulers.io())
            .subscribe({ it.imConversationData?.let { conversation -> BriaGraph.chatApi.sendMessage(conversation, text) } },
                { Log.fail("CallCoordinatorScreen", it) })
    }

    // ICoordinator: the call screen shows no other screen.

    override fun getVisibleScreens(): Collection<IScreenEnum> = listOf(descriptor)

    override fun openDrawer() {}

    override fun flow(bundle: Bundle?) = ScreenFlow(screenManager, binding.root, bundle)

    /** The incoming-call notification's answer and decline (the other call actions just show the screen). */
    override fun handleIntent(intent: Intent) {
        when (intent.action) {
            "CALL_ACTIVITY_ANSWER" -> callsApi.answer()
            "CALL_ACTIVITY_DECLINE" -> phoneCtrl.incomingVoipCallDeclined(intent.getIntExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", -1))
        }
    }
}
