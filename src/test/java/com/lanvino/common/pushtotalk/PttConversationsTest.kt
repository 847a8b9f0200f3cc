/*
 * Drives the app's PttConversations through channel and one-to-one dialogs, talking, incoming
 * sessions, timeouts, escalation to a call, audio mute and routing, hardware buttons and early
 * destroy. start() registers one app account, builds a stack on it and waits for the PTT service.
 * Peers are SDK accounts whose handler records each session's latest state. Because events arrive
 * asynchronously, until() keeps idling the main looper and flushing the phone until a condition
 * holds. state() turns the current session into a short string, and tones are captured through
 * ShadowMediaPlayer.
 */
package com.lanvino.common.pushtotalk

import android.Manifest
import android.app.ActivityThread
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View.MeasureSpec
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.CpPushToTalk
import com.counterpath.sdk.CpPushToTalkApi
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipAccountSettings
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.CpPushToTalkHandler
import com.counterpath.sdk.pb.PushToTalk.PttIdentity as SdkPttIdentity
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.im.eventually
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.UserEngagementForm.SoftTap
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderAdapter
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderBespokeLe
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderRxLe
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderSpp
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder.Button
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder.Led
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.voip.R
import com.lanvino.voip.MainActivity
import com.lanvino.voip.PttActivity
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListScreen
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.PttGroupViewHolder
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.ptt.PttCallPresenter
import com.lanvino.voip.ui.ptt.PttCallScreen
import com.lanvino.common.uiframework.screens.TestActivity
import android.view.MotionEvent
import android.view.View
import org.robolectric.Robolectric
import com.lanvino.common.uiframework.screens.ETestScreen
import io.reactivex.Flowable
import io.reactivex.Observable
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The app's PTT parts as the graph joins them. The licence check refuses, so the app registers nothing: each test
 * registers its app account's SDK account itself (the PTT service then starts on it), and a peer is an SDK account
 * outside the app whose PTT service the test starts, accepting or rejecting what reaches it.
 */
@RunWith(RobolectricTestRunner::class)
class PttConversationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = SipPhoneAndroid(app)
    private val settings = BriaGraph.settings
    /**
     * A getter, so every use reads the graph's current PttConversations.
     */
    private val ptt get() = BriaGraph.pttConversations
    private val presenter get() = BriaGraph.presenterManager.getPresenter(PttCallPresenter::class.java, ETestScreen.HOME)
    /**
     * Synchronized wrappers, since entries are added from callbacks while the test thread reads
     * them.
     */
    private val tonesPlayed = Collections.synchronizedList(mutableListOf<String>())
    /**
     * A LinkedHashMap keeps sessions in the order they first reported a state, and replacing a
     * state keeps its place. peerState() therefore gives the newest session's current state.
     */
    private val peerStates = Collections.synchronizedMap(LinkedHashMap<CpPushToTalk, Int>())
    /**
     * Read each time an incoming session reaches the peer, so a test can flip it between attempts.
     */
    private var peerAccepts = true
    private val peerHandler = object : CpPushToTalkHandler {
        override fun onPttIncomingCall(session: CpPushToTalk, event: PushToTalkEvents.PttIncomingCallEvent) {
            if (peerAccepts) session.accept() else session.reject()
        }
        override fun onPttSessionStateChanged(session: CpPushToTalk, event: PushToTalkEvents.PttSessionStateChangedEvent) {
            peerStates[session] = event.currentState
        }
        override fun onPttSessionError(session: CpPushToTalk, event: PushToTalkEvents.PttSessionErrorEvent) {}
    }

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Gives the current owner a single channel named "ops".
        settings.set(ESetting.PttChannels, settings.owner, ESetting.PttChannels.type.instance.apply { deserialize("""[{"name":"ops"}]""") }, true)
        // Maps the data source of each raw tone resource to the tone's name.
        val tones = listOf("ptt_start", "ptt_end", "ptt_error").associateBy {
            DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${app.resources.getIdentifier(it, "raw", app.packageName)}"))
        }
        // Each time a media player loads one of the tone sources, its name is recorded; every
        // source gets the same MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider { source -> tones[source]?.let { tonesPlayed += it }; ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    @After
    fun tearDown() {
        // Ends any session and waits for "None" before the phone is destroyed.
        ptt.terminateSession()
        until { state() == "None" }
        phone.destroy()
    }

    /** The app's SIP account [user], on which the PTT service starts, and the peer [peer]'s PTT service. */
    private fun start(user: String, peer: String): CpPushToTalkApi {
        val accounts = BriaGraph.accounts as Accounts
        // The licence check refuses, so registration does nothing; the SDK account is enabled by
        // hand on the next line.
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
        val template = AccountTemplate("test", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)!!).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "pw")
        }
        accounts.createAccount(template).account!!.also { accounts.enableAccount(it); it.sdkSipAccount!!.enable() }
        val stack = SipStackManager(app, BriaGraph.videoController, BriaGraph.phoneCtrl, phone, settings, accounts, BriaGraph.ownPresenceManager,
            BriaGraph.systemServices.audioManager, null, BriaGraph.toaster, null, BriaGraph.deviceFeatures)
        BriaGraph.videoController.onStackManagerInitialized(stack)
        BriaGraph.phoneCtrl.onStackManagerInitialized(stack)
        BriaGraph.phoneCtrl.onReadyCtrl()
        // Publishes the new stack to the parts of the graph that observe it.
        SipStackManagerInstanceObservable.notifyNewValue(stack)
        // Reading the property makes the graph create PttConversations.
        ptt
        // Waits until the PTT service reports that it runs on this user's account, so sessions can
        // start.
        until { BriaGraph.pttService.serviceStatusStateFlow.value.account?.getStr(EAccountSetting.UserName) == user }
        return peer(peer)
    }

    /**
     * The handler is attached before startService(), so the peer's first events are recorded.
     */
    private fun peer(user: String) = CpPushToTalkApi.get(SipAccountApi.get(phone).createAccount(SipAccountSettings(user, "example.com", "pw")))
        .apply { account.enable(); addHandler(peerHandler); startService() }

    /**
     * An empty channel means a one-to-one session with the given user; otherwise the session
     * targets the channel.
     */
    private fun CpPushToTalkApi.talkTo(channel: String = "", user: String = "") = createSession().apply {
        if (channel.isEmpty()) addRecipient(SdkPttIdentity.Nano(0, user, "")) else setChannel(channel)
        start()
    }

    /**
     * Each try processes main-looper work and SDK events before checking again.
     */
    private fun until(condition: () -> Boolean) = eventually {
        shadowOf(Looper.getMainLooper()).idle()
        phone.flush()
        condition()
    }

    /**
     * For example "ops out Talking" for an ongoing outgoing channel session, "Bob Tentative" for a
     * dialog that is open but not connected, and "None" otherwise.
     */
    private fun state() = when (val s = ptt.sessionObservable.blockingFirst()) {
        is PttSession.Some.Ongoing -> "${s.sessionKind.userFriendlyString} ${if (s.direction is PttSession.Some.Ongoing.Direction.Outgoing) "out" else "in"} ${s.state}"
        is PttSession.Some.Tentative -> "${s.sessionKind.userFriendlyString} Tentative"
        else -> "None"
    }

    private fun peerState() = peerStates.values.lastOrNull()

    /**
     * Entries read as "<session type> <SIP URI or channel>", for example "ONE_TO_MANY ops".
     */
    private fun logged(type: PttCallType) = BriaGraph.pttCallLogRepo.getAllByType(type).blockingGet().map { "${it.sessionType} ${it.sipUriOrChannel}" }

    @Test
    fun aChannelIsOpenedAndTalkedInWithTonesLoggedAndEndsWhenPttGoesOff() {
        start("pttalice1", "pttbob1")
        ptt.openDialogForChannelId("ops")
        until { state() == "ops Tentative" }
        // The graph's PttConversations keeps the Application of the test that made it, so its start is logged there.
        val held = ReflectionHelpers.getField<ContextWrapper>(ptt, "application").baseContext
        // Starts are read from the instrumentation of the main thread of that held Application.
        val starts = shadowOf(ReflectionHelpers.getField<ActivityThread>(held, "mMainThread").instrumentation)
        var started: Intent? = null
        // Drains started intents until one targets PttActivity; generateSequence stops at the
        // first null.
        until { started = generateSequence { ReflectionHelpers.callInstanceMethod<Intent?>(starts, "getNextStartedActivity") }.firstOrNull { it.component?.className == PttActivity::class.java.name }; started != null }
        val controller = Robolectric.buildActivity(PttActivity::class.java, started).setup()
        val host = controller.get()
        val screen = (host.newScreenManager.getScreen(EMainScreenList.PTT_CALL) as PttCallScreen).binding

        // Pressing the talk button starts talking in the channel.
        screen.pttTalk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        until { state() == "ops out Talking" && peerState() == 3 && screen.pttSubText.text.toString() == "You are talking" }
        assertEquals("ops", screen.pttMainText.text.toString())
        // Releasing the button returns the session to Active.
        screen.pttTalk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        until { state() == "ops out Active" && peerState() == 2 }
        // One start tone and one end tone, with no error tone.
        until { tonesPlayed == listOf("ptt_start", "ptt_end") }
        until { "ONE_TO_MANY ops" in logged(PttCallType.OUTGOING) }
        // Switching PTT off ends the session, ends the peer's session too and finishes the
        // activity.
        settings.set(ESetting.PushToTalkEnabled, false)
        until { state() == "None" && peerState() == 0 && host.isFinishing }
        controller.pause().stop().destroy()
        // PTT is switched back on, and the test waits for the service to have an account before
        // the call log reopens the channel.
        settings.set(ESetting.PushToTalkEnabled, true)
        until { BriaGraph.pttService.serviceStatusStateFlow.value.account != null }

        // The call history shows the session in a PTT row, whose call button opens the channel again.
        val historyHost = Robolectric.buildActivity(MainActivity::class.java).setup()
        historyHost.get().findViewById<View>(R.id.main_navigation_history).performClick()
        val list = (historyHost.get().newScreenManager.getScreen(EMainScreenList.CALL_LOG_TAB_SCREEN) as CallLogListScreen).layout
            .findViewById<RecyclerView>(R.id.call_log_list)
        var row: PttGroupViewHolder? = null
        until {
            // Measures and lays out again on each try, so rows loaded later get view holders.
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            row = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.firstOrNull { it is PttGroupViewHolder &&
                it.itemView.findViewById<TextView>(R.id.calllog_list_item_group_display_name).text.toString() == "ops" } as PttGroupViewHolder?
            row != null
        }
        // The call button on the logged "ops" row opens the channel dialog again.
        row!!.itemView.findViewById<View>(R.id.calllog_list_item_group_call_button).performClick()
        until { state() == "ops Tentative" }
        historyHost.pause().stop().destroy()
    }

    @Test
    fun aOneToOnePeerWhoRejectsLeavesTheDialogOpenAndOneWhoAcceptsHears() {
        start("pttalice2", "pttbob2")
        // The peer rejects the first attempt.
        peerAccepts = false
        ptt.openDialogForOneToOne(PttIdentity(PttIdentity.Type.Sip, "pttbob2", "Bob"))
        until { state() == "Bob Tentative" }
        ptt.handleUserEngaged(SoftTap)
        // After the rejection the dialog stays open as Tentative.
        until { state() == "Bob Tentative" && peerState() == 0 }
        // The user disengages before trying again.
        ptt.handleUserDisengaged(SoftTap)

        peerAccepts = true
        ptt.handleUserEngaged(SoftTap)
        until { state() == "Bob out Talking" && peerState() == 3 }
        // The identity was given as "pttbob2", yet the log holds the full SIP URI with the domain.
        until { "ONE_TO_ONE sip:pttbob2@example.com" in logged(PttCallType.OUTGOING) }
        ptt.handleUserDisengaged(SoftTap)
    }

    @Test
    fun anIncomingSessionShowsTheCallHeadOrANotificationAndABusyUserMissesTheNext() {
        val bob = start("pttalice3", "pttbob3")
        // Reading the property creates the call head in the graph.
        BriaGraph.pttCallHead
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // When overlays are allowed, an incoming session adds one view to the window manager.
        ShadowSettings.setCanDrawOverlays(true)
        val first = bob.talkTo(channel = "ops")
        until { state() == "ops in Active" && windowManager.views.size == 1 }
        // When the peer ends the session, the local side falls back to an open dialog;
        // terminateSession() then clears it and removes the view.
        first.end()
        until { state() == "ops Tentative" }
        ptt.terminateSession()
        until { state() == "None" && windowManager.views.isEmpty() }

        // Without overlay permission, a notification is posted instead.
        ShadowSettings.setCanDrawOverlays(false)
        peer("pttbob3b").talkTo(channel = "ops")
        until { state() == "ops in Active" && notifications.allNotifications.size == 1 }
        // A one-to-one session that arrives while a channel session is active is missed: the
        // peer's session ends and the call log records it.
        peer("pttcarol3").talkTo(user = "pttalice3@example.com")
        until { peerState() == 0 && "ONE_TO_ONE sip:pttcarol3@example.com" in logged(PttCallType.MISSED) }
        assertEquals("ops in Active", state())
        assertTrue("ONE_TO_MANY ops" in logged(PttCallType.INCOMING))
        // Start and end tones of the first session, then the start tone of the second; the missed
        // session plays no tone.
        assertEquals(listOf("ptt_start", "ptt_end", "ptt_start"), tonesPlayed)
    }

    @Test
    fun anIdleDialogClosesAfterTheTimeout() {
        // start() is not called here, so the dialog opens without an account. The sleep below
        // outlasts the one-second timeout, and 15 is put back afterwards.
        settings.set(ESetting.PttSessionTimeout, 1)
        ptt.openDialogForChannelId("ops")
        until { state() == "ops Tentative" }
        Thread.sleep(1500)
        until { state() == "None" }
        settings.set(ESetting.PttSessionTimeout, 15)
    }

    @Test
    fun aOneToOneDialogEscalatesToACallDuringWhichPttCallsAreMissed() {
        val bob = start("pttalice5", "pttbob5")
        var closed = false
        val closer = object : PttConversations.ICloseDialog { override fun closeDialogRequested() { closed = true } }
        // The flag records when the dialog is asked to close.
        ptt.closeDialogObservable.attachWeakObserver(closer)
        ptt.openDialogForOneToOne(PttIdentity(PttIdentity.Type.Sip, "pttbob5@example.com", "Bob"))
        until { state() == "Bob Tentative" }
        // For a one-to-one dialog, the presenter offers an enabled two-way call to the peer's URI.
        val twoWayCall = runBlocking { presenter.twoWayCall.first() }
        assertEquals(PttCallPresenter.TwoWayCallDescriptor(true, "pttbob5@example.com"), twoWayCall)
        assertEquals("Bob", runBlocking { presenter.mainText.first() }.text)
        // Starting the call leaves one call in the phone controller and requests the dialog to
        // close.
        presenter.startTwoWayCall(twoWayCall.sipUri)
        until { BriaGraph.phoneCtrl.callCount == 1 && closed }

        // A PTT session arriving during the call is logged as missed.
        bob.talkTo(user = "pttalice5@example.com")
        until { "ONE_TO_ONE sip:pttbob5@example.com" in logged(PttCallType.MISSED) }
        // Hangs up every call so none outlive the test.
        BriaGraph.phoneCtrl.callListCopy.forEach { BriaGraph.phoneCtrl.hangup(it.callId) }
    }

    @Test
    fun incomingAudioIsMutedByTheUserAndRoutedToTheChosenDevice() {
        // An incoming channel session is routed to the speakerphone.
        start("pttalice6", "pttbob6").talkTo(channel = "ops")
        val audio = BriaGraph.systemServices.audioManager
        until { state() == "ops in Active" && BriaGraph.phoneCtrl.phoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone }
        // Toggling mute mutes the voice-call stream, and the presenter shows the muted icon.
        BriaGraph.pttMute.toggle()
        until { audio.isStreamMute(AudioManager.STREAM_VOICE_CALL) }
        assertEquals(R.drawable.ic_ptt_muted, runBlocking { presenter.muteButtonDrawable.first() })
        // A device chosen by the user overrides the output.
        BriaGraph.pttAudioDevice.deviceSelectedByUser = EPhoneAudioOutput.eEarpiece
        until { BriaGraph.phoneCtrl.phoneAudioOutput == EPhoneAudioOutput.eEarpiece }
        // Setting the slider to zero leaves the voice-call volume at 1, not 0.
        presenter.volumeAdjustedBySlider(0f)
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        BriaGraph.pttMute.toggle()
        until { !audio.isStreamMute(AudioManager.STREAM_VOICE_CALL) }
        // Clears the user's choice of device again.
        BriaGraph.pttAudioDevice.deviceSelectedByUser = null
    }

    @Test
    fun theAinaAndHandsetButtonsTalkInTheDefaultChannelAndTheLedFollows() {
        start("pttalice7", "pttbob7")
        settings.set(ESetting.PttDefaultChannel, "ops")
        // The bespoke LE responder is the one the test presses and whose LED it reads.
        val aina = AinaPttVoiceResponderBespokeLe()
        AinaPttVoiceResponderAdapter(BriaGraph.appScope, settings, BriaGraph.systemServices, aina,
            AinaPttVoiceResponderSpp(BriaGraph.systemServices, BriaGraph.permissionChecker), AinaPttVoiceResponderRxLe(app),
            BriaGraph.pushToTalk, ptt, BriaGraph.pttDebug, BriaGraph.permissionsObservable) {}
        // Waits for the debug text to report that the responder is ready before pressing.
        until { runBlocking { BriaGraph.pttDebug.debugTextStateFlow.first() }.contains("Aina state: Ready and listening.") }
        // Pressing PTT1 talks in the default channel with the LED red; releasing returns to Active
        // with the LED green.
        aina.press(setOf(Button.PTT1))
        until { state() == "ops out Talking" && aina.led == Led.Red }
        aina.press(emptySet())
        until { state() == "ops out Active" && aina.led == Led.Green }

        // The handset PTT broadcast carries state 1 for pressed and 0 for released.
        val button = Intent("com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE")
        app.sendBroadcast(button.putExtra("audioPTTState", 1))
        until { state() == "ops out Talking" }
        app.sendBroadcast(button.putExtra("audioPTTState", 0))
        until { state() == "ops out Active" }
    }

    @Test
    fun destroyBeforeTheStackStartsDoesNotThrow() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val executor = Executors.newSingleThreadExecutor()
        // The stack observable never emits, so destroy() runs before any stack has started.
        PttConversations(app, BriaGraph.appScope, app::getString, BriaGraph.pushToTalk, Observable.never(),
            PttService(AccountsFlowable(Accounts(app), BriaGraph.appScope), BriaGraph.pushToTalk, executor, PttDebug()), settings, BriaGraph.permissionChecker,
            executor, BriaGraph.toaster, BriaGraph.phoneCtrl, Flowable.just(BriaGraph.phoneCtrl.callsApi),
            BriaGraph.accounts, BriaGraph.pttCallLogRepo, BriaGraph.systemServices, BriaGraph.pttChannels, BriaGraph.pttMute,
            BriaGraph.pttAudioDevice, BriaGraph.backgroundOrForegroundObservable, BriaGraph.xmppBuddies, BriaGraph.notificationPtt).destroy()
    }
}
