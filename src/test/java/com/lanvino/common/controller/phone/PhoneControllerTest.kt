/*
 * Robolectric tests that place, answer, hold, merge and end calls through PhoneController's calls
 * API, using real SDK accounts on one SipPhoneAndroid. The initializer creates the app accounts,
 * enables their SDK accounts, builds a SipStackManager and hands it to the controllers before each
 * test. Every step that makes the SDK act is followed by phone.flush(), so the queued SDK events
 * reach the controller before the test asserts. A calls-API listener and a phone observer both
 * append short strings to one shared events list, so a test can check which callbacks ran and in
 * what order.
 */
package com.lanvino.common.controller.phone

import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipAccountSettings
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipConversationHandler
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.DeviceFeatures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The licence check refuses here, so the app registers nothing: the tests register the SDK accounts of the app's
 * accounts themselves, as the SDK would once registration is allowed, and drive the calls through the phone
 * controller and its calls API. Remote parties are SDK accounts outside the app that answer at once.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(context)
    private val phone = SipPhoneAndroid(context)
    private val accounts = Accounts(context)
    private val videoController = VideoController()
    private val phoneCtrl = PhoneController(context, settings, accounts, videoController)
    private val callsApi = phoneCtrl.callsApi
    private val events = mutableListOf<String>()
    private val listener = object : CallsApiAdapter() {
        override fun onNewCall(callInfo: CallInfo, isFirstCall: Boolean) { events += "new ${callInfo.remoteUser} $isFirstCall" }
        override fun onCallEnded(callInfo: CallInfo, lastCall: Boolean) { events += "ended ${callInfo.remoteUser} $lastCall" }
        override fun onActiveCallChanged(callInfo: CallInfo) { events += "active ${callInfo.remoteUser}" }
        override fun onOutputChanged(output: EPhoneAudioOutput) { events += "output $output" }
    }
    private val phoneObserver = object : PhoneObserverAdapter() {
        override fun onCallConnected(numberOfCalls: Int) { events += "connected $numberOfCalls" }
        // Reads the controller's mute state when the callback runs, because the callback itself
        // carries no value.
        override fun onMicrophoneMuteChanged() { events += "mute ${phoneCtrl.isMicrophoneMuted}" }
    }
    /**
     * Kotlin runs property initializers and init blocks in the order they are written, so both app
     * accounts exist before the init block. Its enable() loop therefore reaches their SDK
     * accounts; if these lines moved below it, that loop would miss them.
     */
    private val alice = account("alice")
    private val bob = account("bob")

    /**
     * Starts from the generic SIP template, sets user, domain and password, then creates and
     * enables the app account. The `!!` fails the test if creation returns no account.
     */
    private fun account(user: String): Account {
        val template = AccountTemplate("test", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "secret")
        }
        return accounts.createAccount(template).account!!.also { accounts.enableAccount(it) }
    }

    init {
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
        // Enables every SDK account that exists at this point, which here means alice's and bob's.
        SipAccountApi.get(phone).accounts.forEach { it.enable() }
        phone.flush()
        val systemServices = SystemServices(context)
        // The stack manager gets the same phone, settings and accounts as the controller. The
        // stack is handed to both the video controller and the phone controller before onReadyCtrl
        // is called.
        val stack = SipStackManager(context, videoController, phoneCtrl, phone, settings, accounts, OwnPresenceManager(accounts),
            systemServices.audioManager, null, Toaster(context, BackgroundOrForegroundObservable(context)), null,
            DeviceFeatures(context, systemServices))
        videoController.onStackManagerInitialized(stack)
        phoneCtrl.onStackManagerInitialized(stack)
        phoneCtrl.onReadyCtrl()
        // The listener is registered only after all wiring is done.
        callsApi.addListener(listener)
        // The observer is attached weakly; the field keeps it reachable for the life of the test
        // instance.
        phoneCtrl.observable.attachWeakObserver(phoneObserver)
    }

    /** An SDK account outside the app that answers every call. */
    private fun remoteParty(user: String) = SipAccountApi.get(phone).createAccount(SipAccountSettings(user, "example.com", "pw")).apply {
        // The handler is added before enable() runs.
        SipConversationApi.get(this).addHandler(object : SipConversationHandler {
            override fun onConversationStateChanged(conversation: SipConversation, event: SipConversation.StateChangedEvent) {
                // Only the LocalRinging state triggers accept(); every other state change is
                // ignored.
                if (event.state == SipConversation.State.LocalRinging) conversation.accept()
            }
        })
        enable()
    }

    /**
     * Returns false to the assertion if the controller refuses the call. The newest outgoing call
     * is taken to be the last non-incoming entry in callsApi.calls, and the caller is alice unless
     * another account is passed.
     */
    private fun call(to: String, from: Account = alice): CallInfo {
        assertTrue(phoneCtrl.call(to, from, "", CallData.ECallType.Generic, "test"))
        phone.flush()
        return callsApi.calls.last { !it.isIncoming }
    }

    /**
     * Every test instance builds its own phone, and this destroys it.
     */
    @After
    fun tearDown() = phone.destroy()

    /**
     * Alice calls bob and both are app accounts, so the app sees two calls: alice's outgoing call
     * and bob's incoming one.
     */
    @Test
    fun callBetweenTwoLocalAccountsRingsIsAnsweredAndEnds() {
        val out = call("bob")
        val incoming = callsApi.incomingCall!!
        assertEquals(listOf(ECallState.OUTGOING, ECallState.INCOMING), listOf(out.state, incoming.state))
        // remoteUser has no scheme, while remoteUri carries "sip:".
        assertEquals(listOf("alice@example.com", "sip:alice@example.com", bob), listOf(incoming.remoteUser, incoming.remoteUri, incoming.account))
        // While the incoming call is still ringing, the outgoing call counts as both the active
        // call and the most important call.
        assertSame(out, callsApi.activeCall)
        assertSame(out, callsApi.mostImportantCall)

        // answer() is called with no id and answers the ringing incoming call; after that the
        // incoming call becomes the active one.
        callsApi.answer()
        phone.flush()
        assertEquals(listOf(ECallState.ACTIVE, ECallState.ACTIVE), listOf(out.state, incoming.state))
        assertSame(incoming, callsApi.activeCall)

        // Hanging up one side ends both sides, so no calls remain.
        callsApi.hangup(out.callId)
        phone.flush()
        assertEquals(ECallState.ENDED, incoming.state)
        assertEquals(0, phoneCtrl.callCount)
        // The trace is: the first call is new and active, then the second call is new (false
        // because it is not the first) and becomes active on answer. Both connect while 2 calls
        // exist, then bob's call ends (not the last) before alice's (the last).
        assertEquals(listOf("new bob@example.com true", "active bob@example.com", "new alice@example.com false",
            "active alice@example.com", "connected 2", "connected 2", "ended bob@example.com false",
            "ended alice@example.com true"), events)
    }

    @Test
    fun declinedAndUnplaceableCalls() {
        call("bob")
        // Declining the incoming call removes both calls once the SDK events are flushed.
        phoneCtrl.incomingVoipCallDeclined(callsApi.incomingCall!!.callId)
        phone.flush()
        assertTrue(callsApi.calls.isEmpty())

        // A ringing incoming call that is hung up is declined too; a call to nobody ends at once.
        val out = call("bob")
        // No flush happens between this hangup and the next call.
        callsApi.hangup(callsApi.incomingCall!!.callId)
        // The call to an unknown user is still accepted when placed; the asserts after the flush
        // show it ended as well.
        assertTrue(phoneCtrl.call("nobody", alice, "", CallData.ECallType.Generic, "test"))
        phone.flush()
        assertEquals(ECallState.ENDED, out.state)
        assertEquals(0, phoneCtrl.callCount)

        // A refused call returns false and sets lastError to the text of the given string
        // resource.
        fun refused(to: String, from: Account?, error: Int) {
            assertFalse(phoneCtrl.call(to, from, "", CallData.ECallType.Generic, "test"))
            assertEquals(context.getString(error), phoneCtrl.lastError.description)
        }
        refused("", alice, R.string.tInvalidPhoneNumber)
        // Disabling bob's SDK account makes bob unusable as the caller.
        SipAccountApi.get(phone).findAccount("bob@example.com")!!.disable()
        phone.flush()
        refused("alice", bob, R.string.tCallNoAccount)
        // With one call allowed and one call to carol in progress, the next call is refused for
        // the count, even with a null account.
        settings.set(ESetting.MaxCallsAllowed, 1)
        remoteParty("carol")
        call("carol")
        refused("carol", null, R.string.msgTooManyCalls)
        // Puts the limit back to 3 after the test has used it.
        settings.set(ESetting.MaxCallsAllowed, 3)
    }

    /**
     * Carol and dave are remote parties that answer at once, so each call becomes active.
     */
    @Test
    fun holdMuteSwapMergeAndSpeakerActOnTheCalls() {
        remoteParty("carol")
        remoteParty("dave")
        val carol = call("carol")
        callsApi.setMicMuteState(true)
        phone.flush()
        assertTrue(carol.isMuted)

        // Placing a second call puts the first one on local hold, and the new call starts muted
        // because the microphone is already muted.
        val dave = call("dave")
        assertEquals(listOf(true, false, true), listOf(carol.isLocalHold, dave.isLocalHold, dave.isMuted))
        assertSame(dave, callsApi.activeCall)

        // swap() resumes the held call and holds the other one.
        callsApi.swap()
        phone.flush()
        assertEquals(listOf(false, true), listOf(carol.isLocalHold, dave.isLocalHold))
        assertSame(carol, callsApi.activeCall)

        // merge() takes both calls off hold and marks both as conference members.
        callsApi.merge()
        phone.flush()
        assertEquals(listOf(false, false, true, true), listOf(carol.isLocalHold, dave.isLocalHold, carol.isConference, dave.isConference))
        assertTrue(phoneCtrl.isConferenceCall)

        callsApi.toggleSpeakerByUser()
        assertEquals(EPhoneAudioOutput.eSpeakerPhone, phoneCtrl.phoneAudioOutput)

        // Once one of the two members hangs up, the remaining call is no longer a conference.
        callsApi.hangup(dave.callId)
        phone.flush()
        assertFalse(carol.isConference)
        callsApi.hangup(carol.callId)
        phone.flush()
        // Mute is cleared after the last call ends.
        assertFalse(phoneCtrl.isMicrophoneMuted)
        // Mute is reported once when set and once when cleared, even though the second call also
        // started muted.
        assertEquals(listOf("mute true", "output eSpeakerPhone", "mute false"), events.filter { it.startsWith("mute") || it.startsWith("output") })
    }
}
