/*
 * Drives calls on an in-process phone and checks the notifications the app posts for them:
 * ringing, ongoing call and missed call. Each notification is then acted on by sending its intent
 * to VoipService as the system would. Notification ids follow the call id: callId + 9000 for
 * ringing, callId + 8000 for ongoing, and the MissedCall type's ordinal for a missed call.
 */
package com.lanvino.voip

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import com.counterpath.sdk.SipConversationApi
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call notifications as the app posts them, and their actions as the system hands them to the VoIP service. */
@RunWith(RobolectricTestRunner::class)
class CallNotificationsTest {
    private val t = CallTestPhone()
    private val alice = t.account("alice")
    private val bob = t.account("bob")

    @After
    fun tearDown() = t.phone.destroy()

    /**
     * Polls through eventually, flushing the SDK and main threads, until this id is posted; fails
     * after 10 s.
     */
    private fun notification(id: Int) = t.eventually({ t.notifications.getNotification(id) })

    /**
     * The same wait, until the notification is removed.
     */
    private fun gone(id: Int) = t.eventually({ t.notifications.getNotification(id) }, { it == null })

    /**
     * bob, an app account, calls the user name of alice, so alice gets the incoming call the test
     * acts on.
     */
    private fun ringAlice(): CallInfo {
        t.call(alice.getStr(EAccountSetting.UserName), bob)
        return t.callsApi.incomingCall!!
    }

    private fun action(action: String, extra: String, callId: Int) =
        Intent(t.context, VoipService::class.java).setAction(action).putExtra(extra, callId)

    @Test
    fun aCallFromAnotherAccountRingsAndItsNotificationAnswersAndDeclinesThroughTheService() {
        val first = ringAlice()
        val ringing = notification(first.callId + 9000)
        assertEquals("Incoming audio call", ringing.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(first.remoteDisplayName, ringing.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!.name)

        // The answer action reaches the service as a tap on the notification would deliver it; the
        // call goes active and the ringing notification goes away.
        t.toService(action("NOTIFICATION_ANSWER_CALL", "NOTIFICATION_ANSWER_CALL_ID_EXTRA", first.callId))
        assertEquals(ECallState.ACTIVE, first.state)
        gone(first.callId + 9000)
        t.callsApi.hangup(first.callId)
        // The first call is hung up and flushed so the second ring starts with no call.
        t.flush()

        val second = ringAlice()
        notification(second.callId + 9000)
        t.toService(action("NOTIFICATION_DECLINE_CALL", "NOTIFICATION_DECLINE_CALL_ID_EXTRA", second.callId))
        assertEquals(ECallState.ENDED, second.state)
        assertTrue(t.callsApi.calls.isEmpty())
        gone(second.callId + 9000)
    }

    @Test
    fun theOngoingCallNotificationHangsUpThroughTheService() {
        // carol accepts on LocalRinging, so the call from alice becomes the active call.
        val carol = t.remoteParty("carol", answers = true)
        t.call(carol.address, alice)
        val call = t.callsApi.activeCall!!
        val ongoing = notification(call.callId + 8000)
        assertEquals("Call in progress", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT))

        // The saved intent of the hang-up PendingIntent is what the system would send when the
        // button is pressed.
        t.toService(shadowOf(ongoing.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!).savedIntent)
        assertEquals(ECallState.ENDED, call.state)
        gone(call.callId + 8000)

        // Switched on again with no call, the ongoing-call notifications post nothing.
        BriaGraph.settings.set(ESetting.NotificationsActiveCallEnabled, false)
        BriaGraph.settings.set(ESetting.NotificationsActiveCallEnabled, true)
        // 8000 and above covers both the ongoing and the ringing offsets.
        assertTrue(t.notifications.activeNotifications.none { it.id >= 8000 })
    }

    @Test
    fun aMissedCallIsLoggedUnreadAndNotifiedUntilItsNotificationIsDismissed() {
        val callLog = BriaGraph.callLogRepo
        // Earlier unread missed calls are cleared so that single() below sees only this one.
        callLog.markAllRead().blockingAwait()
        val dan = t.remoteParty("dan", answers = false)
        val call = SipConversationApi.get(dan).createConversation(alice.userAtDomain).apply { start() }
        t.flush()
        // Ending the conversation before anyone answers leaves alice with a missed call.
        call.end()
        t.flush()

        val missed = notification(ENotificationType.MissedCall.ordinal)
        assertEquals(listOf("Missed call", dan.address),
            listOf(missed.extras.getCharSequence(Notification.EXTRA_TITLE), missed.extras.getCharSequence(Notification.EXTRA_TEXT)))
        val logged = callLog.getUnreadMissedCalls().blockingFirst().single()
        // "Dan" comes from remoteParty capitalizing the user name.
        assertEquals(listOf(dan.address, "Dan", alice.userAtDomain, CallType.MISSED, true),
            listOf("${logged.number}@${logged.remoteDomain}", logged.remoteDisplayName, logged.accountDomain, logged.callType, logged.unread))

        // Sending the delete intent acts as the user dismissing the notification, which also marks
        // the missed call read.
        t.toService(shadowOf(missed.deleteIntent).savedIntent)
        gone(ENotificationType.MissedCall.ordinal)
        assertTrue(callLog.getUnreadMissedCalls().blockingFirst().isEmpty())
    }
}
