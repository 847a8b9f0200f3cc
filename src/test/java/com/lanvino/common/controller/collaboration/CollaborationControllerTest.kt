/*
 * Runs the collaboration controller end to end under Robolectric. The init block wires the phone,
 * accounts, phone controller and SIP stack, then builds the controller and attaches a recording
 * observer. Each test then drives the controller while SDK accounts on the same in-process phone
 * play the other participants. The observer turns callbacks into readable lines in events and
 * participant statuses in joined. The tests wait on those lists, on ParticipantManager and on
 * controller flags through until, which pumps the phone and the main looper between checks.
 */
package com.lanvino.common.controller.collaboration

import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipAccountSettings
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.VccsConference
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.rx.impl.SipVccsConferenceApiImpl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.phone.CallControlByDeviceOrientation
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.DeviceFeatures
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.lang.ref.Reference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The controller is made and started as the app does (the graph's constructor call, then the SIP stack's start), on
 * the SDK stand-in's conference server wss://vccs.example.com. The licence check refuses here, so the test registers
 * the SDK account of the app's direct SIP account itself, as the SDK would once registration is allowed. Other
 * conference users are SDK accounts outside the app.
 */
@RunWith(RobolectricTestRunner::class)
class CollaborationControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The conference URL is stored in the field initializer, so it is already set when init builds
     * the stack and the controller.
     */
    private val settings = Settings.get(context).apply { set(ESetting.VccsUrl, "wss://vccs.example.com/vccs") }
    private val phone = SipPhoneAndroid(context)
    private val accounts = Accounts(context)
    private val videoController = VideoController()
    private val phoneCtrl = PhoneController(context, settings, accounts, videoController)
    private val aggregator = CoordinatedEventAggregator()
    private val stack: SipStackManager
    private val controller: CollaborationController
    private val vccs = SipVccsAccountApi.get(phone)
    /**
     * Wrapping the SDK conference API in the Rx adapter lets the tests subscribe, lock and fetch
     * invites for accounts outside the controller with blocking calls.
     */
    private val conferenceApi = SipVccsConferenceApiImpl(SipVccsConferenceApi.get(phone))
    /**
     * Copy-on-write lists let until read them while callbacks append, without a
     * ConcurrentModificationException.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Statuses only accumulate and are never removed. The tests use the list just to look up a
     * participant's number by display name.
     */
    private val joined = CopyOnWriteArrayList<ParticipantStatus>()
    private val observer = object : ICollaborationObserver {
        // A screen acting on the news while the account goes: the controller must stand it.
        override fun onVccsConnectionChanged(connected: Boolean) = if (!connected) controller.muteParticipant(true, 1) else Unit
        // Errors are recorded by resource entry name, so assertions compare names such as
        // tCollab_Error_ConferenceNetworkMuteFailure rather than raw resource ids.
        override fun onCollabError(reason: Int) { events += "error " + context.resources.getResourceEntryName(reason) }
        override fun onNewParticipantList(participants: ArrayList<ParticipantStatus>) { joined += participants }
        override fun onParticipantListChanged(added: ArrayList<ParticipantStatus>, removed: ArrayList<ParticipantStatus>,
                                              updated: ArrayList<ParticipantStatus>) { joined += added }
        override fun onCollabEnded() { events += "ended" }
        // The line carries the URL so a test can check that the callback and
        // controller.screenshareUrl agree.
        override fun onScreenshareStarted(url: String) { events += "share $url" }
        override fun onPinRequired() { events += "pin required" }
        override fun onPinSubscriptionFailed(wrongPin: String) { events += "pin failed $wrongPin" }
        override fun onPinSubscriptionSuccess(okPin: String) { events += "pin ok $okPin" }
        override fun onConferenceIsLocked() { events += "locked" }
    }

    init {
        // Registration is set up on the shared accounts before SipStackManager is built, because
        // the stack receives the same accounts object.
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
        val systemServices = SystemServices(context)
        stack = SipStackManager(context, videoController, phoneCtrl, phone, settings, accounts, OwnPresenceManager(accounts),
            systemServices.audioManager, null, Toaster(context, BackgroundOrForegroundObservable(context)), null,
            DeviceFeatures(context, systemServices))
        phoneCtrl.onReadyCtrl()
        // The controller is built after the phone controller is ready and before any component is
        // told the stack exists.
        controller = CollaborationController(context, settings, accounts, phoneCtrl, NetworkStateReceiver(context), aggregator)
        // The controller holds its observers weakly, and the observer field keeps this one
        // reachable for the whole test.
        controller.getObservable().attachWeakObserver(observer)
        // The controller, the video controller and the phone controller each get the same stack.
        // The controller goes first, after its observer is attached, so callbacks raised during
        // setup are recorded.
        controller.onStackManagerInitialized(stack)
        videoController.onStackManagerInitialized(stack)
        phoneCtrl.onStackManagerInitialized(stack)
    }

    @After
    fun tearDown() {
        // The controller is destroyed while the phone is still alive, so its cleanup can still
        // reach the SDK.
        controller.destroy()
        phone.destroy()
    }

    /**
     * Settings the controller reads as the app user's login. An empty name makes the app join as a
     * guest.
     */
    private fun user(name: String) {
        settings.set(ESetting.ProvisioningUsername, name)
        settings.set(ESetting.ProvisioningPassword, "pw")
    }

    /**
     * Gives up after 250 rounds, about 5 s of sleeping at 20 ms per round. Each round flushes the
     * phone and idles the main looper before checking, so SDK events posted to the looper are
     * handled first. The failure message lists events to show how far the flow got.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(250) {
            phone.flush()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("no $what; events $events")
    }

    /** The direct SIP account the app makes on subscribing registers and dials the bridge. */
    private fun joinCall() {
        // Enabling every SDK account also covers any made earlier in the test. The call counts as
        // joined only once the self participant reports CALL_STATUS_CONNECTED.
        until("direct SIP account") { SipAccountApi.get(phone).accounts.isNotEmpty() }
        SipAccountApi.get(phone).accounts.forEach { it.enable() }
        until("conference call") { ParticipantManager.getSelf()?.callStatus == ParticipantStatus.CALL_STATUS_CONNECTED }
        assertTrue(controller.hasConferenceCall())
    }

    /** A VCCS account outside the app: user [name] ("" for a guest), registered. */
    private fun sdkAccount(name: String) = vccs.create().also {
        // An empty user name stands for a guest, whose display name becomes "Dave". Otherwise the
        // user name doubles as the display name.
        vccs.configure(it, SipVccsAccountApi.Settings("wss://vccs.example.com/vccs", name, "pw", name.ifEmpty { "Dave" }))
        vccs.enable(it)
    }

    /**
     * Blocks until the subscribe answer arrives and returns its data.
     */
    private fun subscribe(account: Int, request: VccsConference.SubscribeRequest) = conferenceApi.subscribe(Pair(account, request)).blockingGet().data

    @Test
    fun hostPostsItsLinkMutesLocksKicksSharesAndLeaves() {
        user("alice")
        // The invite link is fetched before the collaboration starts, so the guest below joins
        // through the same link the host would post.
        val link = controller.rx().getInviteUrl().blockingGet().url
        assertTrue(controller.startCollaboration(null, "im"))
        joinCall()
        until("live conference") { controller.isConferenceLive }
        assertTrue(ParticipantManager.isCurrentUserModerator())

        // A guest's device joins from the posted link and calls in.
        val dave = sdkAccount("")
        // The subscription code is the link's last path segment. A link ending in "/abc" gives
        // "abc".
        val direct = subscribe(dave, VccsConference.SubscribeRequest().apply { subscriptionCode = link.substringAfterLast('/') })
        // The subscribe answer carries direct SIP credentials. The guest registers with them and
        // dials directSIPAddress, and flushing between the two steps lets the registration go out
        // before the call.
        val sip = SipAccountApi.get(phone).createAccount(SipAccountSettings(direct.directSIPProvisioning.userName,
            direct.directSIPProvisioning.domain, direct.directSIPProvisioning.password)).apply { enable() }
        phone.flush()
        SipConversationApi.get(sip).createConversation(direct.directSIPAddress).start()
        until("Dave") { joined.any { it.displayName == "Dave" } }
        // The participant number is the handle that mute, kick and findById take below.
        val daveNumber = joined.first { it.displayName == "Dave" }.participantNumber

        // A mute-all does not drop the answer to a participant mute on its way (here a refusal: there is no 99).
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        controller.muteParticipant(true, 99)
        controller.setMuteAllParticipant(true)
        RxJavaPlugins.reset()
        io.triggerActions()
        // Participant 99 does not exist, so its mute is refused, and the refusal still reaches the
        // observer after the mute-all.
        assertTrue("error tCollab_Error_ConferenceNetworkMuteFailure" in events)
        until("Dave muted") { ParticipantManager.findById(daveNumber)!!.isMuted }
        assertTrue(controller.isMuteAllParticipants)
        // Self network mute and unmuting Dave alone are checked together, since both must hold
        // after the mute-all.
        controller.networkMute(true)
        controller.muteParticipant(false, daveNumber)
        until("self muted, Dave not") { controller.isNetworkMuted && !ParticipantManager.findById(daveNumber)!!.isMuted }

        controller.setLockConference(true)
        // Locking is confirmed through the monitored conference's details first, then through the
        // controller's own flag.
        until("locked") { controller.getMonitoredConference()!!.details!!.participantLocked }
        assertTrue(controller.isConferenceLocked)
        controller.kickParticipant(daveNumber)
        until("Dave out") { ParticipantManager.findById(daveNumber) == null }

        // Making the host the presenter should produce a screenshare URL. The test expects it in
        // both the callback and screenshareUrl.
        controller.setScreenSharePresenter(ParticipantManager.getSelf()!!.participantNumber)
        until("screen share") { events.any { it.startsWith("share ") } }
        assertTrue(controller.isScreenshareActive && events.contains("share ${controller.screenshareUrl}"))
        assertTrue(controller.screenshareUrl!!.startsWith("https://vccs.example.com/screenshare/1?displayName="))

        // Leaving hangs up the conference call; its end unsubscribes and removes the accounts.
        assertTrue(controller.leaveConference())
        until("the end") { "ended" in events }
        assertEquals(0, phoneCtrl.callCount)
        assertFalse(controller.hasVccsConnection() || controller.isConferenceLive)
        assertTrue(accounts.accounts.isEmpty())
    }

    @Test
    fun guestJoinsFromAChatInviteWithThePinGetsTheChatAndLeaves() {
        user("bob")
        // The host sets a participant PIN through the config round trip before taking the link, so
        // a guest using that link must pass the PIN.
        val config = controller.rx().getConferenceConfig().blockingGet()
        config.values.participantPin = "1234"
        controller.rx().setConferenceConfig(config).blockingAwait()
        val link = controller.rx().getInviteUrl().blockingGet().url
        user("")
        // The test observer is subscribed before joining, so the PIN publication on the aggregator
        // is not missed.
        val published = aggregator.events.test()

        controller.joinConference(link)
        until("PIN request") { published.valueCount() == 1 }
        // Exactly one event is published, COLLAB_PIN_REQUIRED with a null payload.
        published.assertValue(Pair(CoordinatedEventType.COLLAB_PIN_REQUIRED, null))
        assertTrue("pin required" in events)
        // A wrong PIN is refused with the PIN echoed back. The right PIN then succeeds, and only
        // after that does the guest's call connect.
        controller.sendPinAuthentication("0000")
        until("PIN refusal") { "pin failed 0000" in events }
        controller.sendPinAuthentication("1234")
        until("PIN success") { "pin ok 1234" in events }
        joinCall()

        // The guest chats with the account the server gave for the conference, on a temporary XMPP account.
        until("chat") { controller.conferenceChatInfo != null }
        val chat = controller.conferenceChatInfo!!
        // The chat identity comes from the server's conference data, and a local account with the
        // same address has to exist.
        assertEquals("guest1-conf1@vccs.example.com", chat.username)
        assertEquals(chat.username, accounts.getAccount(chat.accountId)!!.userAtDomain)

        assertTrue(controller.leaveConference())
        until("the end") { "ended" in events }
        // Leaving the conference also removes the temporary chat account.
        assertNull(accounts.getAccount(chat.accountId))
    }

    @Test
    fun aLockedConferenceTurnsTheGuestAway() {
        // Bob's host account stays outside the app. It has a single conference, subscribes to it
        // by bridge number, locks it and fetches its join URL before the app tries to join.
        val bob = sdkAccount("bob")
        val conference = conferenceApi.getConferenceList(bob).blockingGet().data.single()
        subscribe(bob, VccsConference.SubscribeRequest().apply { bridge = conference.bridgeNumber })
        conferenceApi.setParticipantsLock(bob, conference.id, true).blockingAwait()
        val link = conferenceApi.getConferenceInvite(bob, conference.id.toInt()).blockingGet().data.joinUrl

        controller.tryToJoinCollabConference(Uri.parse(link), "im")
        until("the end") { "ended" in events }
        // The full list is compared, so the order is checked too: the lock error, then the locked
        // callback, then the end, with nothing else in between.
        assertEquals(listOf("error tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin", "locked", "ended"), events)
        // After a lock refusal the collaboration overlay is to stay open.
        assertTrue(controller.shouldKeepCollabOverlayScreen())
    }

    @Test
    fun destroyDeletesTheAccountARequestLeftConnected() {
        user("alice")
        // Reading the config with an enabled account leaves a VCCS account connected, and destroy
        // has to remove it.
        val account = controller.rx().getConferenceConfigWithEnabledAcc().blockingGet().accountId
        controller.destroy()
        // Configure returns false once the account handle no longer exists.
        assertFalse(vccs.configure(account, SipVccsAccountApi.Settings()))
    }

    @Test
    fun faceDownWithTheSensorNearMutesTheConferenceCallAndFaceUpUnmutes() {
        user("alice")
        controller.startCollaboration(null, "im")
        joinCall()
        // Of the two settings, only this feature flag is on at first. The user's own switch is
        // turned on at 263.
        settings.set(ESetting.FeatureDisableCallMediaInputWhenFaceDown, true)
        val sensors = context.getSystemService(SensorManager::class.java)
        // Shadow sensors are added before CallControlByDeviceOrientation is built, so the manager
        // already lists them when the control looks for them.
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY).also { shadowOf(sensors).addSensor(it) }
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(sensors).addSensor(it) }
        fun sense(sensor: Sensor, vararg values: Float) =
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
        val control = CallControlByDeviceOrientation(context, settings, phoneCtrl, videoController, phoneCtrl.callsApi, sensors,
            Observable.just(stack))

        // Face down with the proximity sensor near, but the user setting is still off, so the
        // microphone stays live.
        sense(gravity, 0f, 0f, -9.8f)
        sense(proximity, 1f)
        assertFalse("the user's setting is off", phoneCtrl.isMicrophoneMuted)
        settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, true)
        // The same face-down and near readings, now with both settings on, mute the microphone.
        sense(gravity, 0f, 0f, -9.8f)
        sense(proximity, 1f)
        assertTrue(phoneCtrl.isMicrophoneMuted)
        // A face-up gravity reading alone unmutes. No new proximity reading is needed.
        sense(gravity, 0f, 0f, 9.8f)
        assertFalse(phoneCtrl.isMicrophoneMuted)
        Reference.reachabilityFence(control) // settings hold their observers weakly
    }
}
