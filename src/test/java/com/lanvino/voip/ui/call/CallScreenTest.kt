package com.lanvino.voip.ui.call

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.handler.SipInstantMessageHandler
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The call activity's screen on the graph's calls: what its widgets show, and what its controls do. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    private val t = CallTestPhone()
    private val alice = t.account("alice", EAccountSetting.AccountName to "Alice", EAccountSetting.OutProxy to "sips:proxy.example.com")
    private var activity: ActivityController<TestCallActivity>? = null

    private fun open(intent: Intent): CallCoordinatorScreen {
        activity = Robolectric.buildActivity(TestCallActivity::class.java, intent).setup()
        t.flush()
        return activity!!.get().newScreenManager.coordinator as CallCoordinatorScreen
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        t.phone.destroy()
    }

    @Test
    fun theWidgetsShowTheAccountStateQualityAndEncryptionOfACallAnsweredFromItsNotification() {
        t.account("bob")
        val dan = t.remoteParty("dan", answers = false)
        SipConversationApi.get(dan).createConversation(alice.userAtDomain).start()
        t.flush()
        val ringing = t.eventually({ t.notifications.getNotification(t.callsApi.incomingCall!!.callId + 9000) })
        val answer = shadowOf(ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!).savedIntent

        val screen = open(answer)
        val call = t.callsApi.activeCall!!
        assertEquals(ECallState.ACTIVE, call.state)
        with(screen.binding) {
            assertEquals(listOf("Alice", "Dan", "Call in progress"), listOf(callAccountBar, callRemoteName, callState).map { it.text.toString() })
            assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(callAccountBar, callEncryption, callAnswer).map { it.visibility })
            t.eventually({ callQuality.text.toString() }, { it == "Good connection" && callQuality.visibility == View.VISIBLE })

            t.callsApi.hold(call.callId)
            t.flush()
            assertEquals(listOf("On hold", View.GONE), listOf(callState.text.toString(), callQuality.visibility))
        }
    }

    @Test
    fun muteHoldSpeakerSwapMergeAndHangUpActFromTheCallScreen() {
        val carol = t.remoteParty("carol", answers = true)
        val dave = t.remoteParty("dave", answers = true)
        t.call(carol.address, alice)
        val screen = open(Intent("com.lanvino.voip.action.ACTIVE_CALL"))
        val toCarol = t.callsApi.activeCall!!
        with(screen.binding) {
            fun click(view: View) {
                view.performClick()
                t.flush()
            }
            click(callMute)
            click(callHold)
            click(callSpeaker)
            assertEquals(listOf(true, true, true, EPhoneAudioOutput.eSpeakerPhone), listOf(t.phoneCtrl.isMicrophoneMuted, toCarol.isMuted, toCarol.isLocalHold, t.phoneCtrl.phoneAudioOutput))
            assertEquals(listOf(true, true, true), listOf(callMute.isActivated, callHold.isActivated, callSpeaker.isActivated))
            click(callHold)
            assertEquals(View.GONE, callSwap.visibility)

            t.call(dave.address, alice)
            val toDave = t.callsApi.activeCall!!
            assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(callSwap.visibility, callMerge.visibility))
            click(callSwap)
            assertEquals(listOf(false, true), listOf(toCarol.isLocalHold, toDave.isLocalHold))
            click(callMerge)
            assertEquals(listOf(true, true, false, false), listOf(toCarol.isConference, toDave.isConference, toCarol.isLocalHold, toDave.isLocalHold))
            assertEquals(listOf(View.GONE, View.GONE), listOf(callSwap.visibility, callMerge.visibility))

            click(callHangup)
            click(callHangup)
        }
        assertTrue(t.callsApi.calls.isEmpty())
        assertTrue(activity!!.get().isFinishing)
    }

    @Test
    fun aQuickResponseDeclinesTheRingingCallTextsTheCallerAndItsReminderCallsBack() {
        BriaGraph.settings.set(ESetting.CallReminderEnabled, true)
        val dan = t.remoteParty("dan", answers = true)
        val texts = CopyOnWriteArrayList<String>()
        SipInstantMessageApi.get(dan).addHandler(object : SipInstantMessageHandler {
            override fun onIncomingMessage(api: SipInstantMessageApi, event: SipInstantMessageApi.IncomingMessageEvent) { texts += event.content }
        })
        SipConversationApi.get(dan).createConversation(alice.userAtDomain).start()
        t.flush()
        val ringing = t.eventually({ t.notifications.getNotification(t.callsApi.incomingCall!!.callId + 9000) })

        val responses = open(shadowOf(ringing.contentIntent).savedIntent).binding.callQuickResponses
        assertEquals(View.VISIBLE, responses.visibility)
        assertEquals(listOf("Can't talk now. Call me later?", "I'll call you right back.", "I'm in a meeting."),
            (0 until responses.childCount).map { (responses.getChildAt(it) as Button).text.toString() })
        responses.getChildAt(2).performClick()
        t.eventually({ texts.toList() }, { it == listOf("I'm in a meeting.") })
        assertTrue(t.callsApi.calls.isEmpty())
        assertTrue(activity!!.get().isFinishing)

        // the default delay is 5 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        assertNull(t.notifications.getNotification(ENotificationType.CallReminder.ordinal))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val reminder = t.notifications.getNotification(ENotificationType.CallReminder.ordinal)
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(reminder.actions.single().actionIntent).savedIntent).setup()
        t.flush()
        assertEquals(listOf(ECallState.ACTIVE, dan.address), t.callsApi.activeCall!!.let { listOf(it.state, it.remoteUser) })
    }
}
