/*
 * Holds the app's shared objects as properties of one Kotlin object; most are lazy, so each is
 * built on its first read, reused afterwards, and its build reads and so builds whatever it
 * depends on. Everything starts from application, which has to be set before any lazy property
 * that uses it is read; settings, accounts and appScope feed most of the rest. Some constructors
 * get lambdas such as { chatApi } or { imData } instead of the object, which puts off building it
 * until the receiver calls the lambda. Plain getters such as CHAT_REPO and chatRoomApi read
 * through to another object on each access.
 */
package com.lanvino.common.modules

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.counterpath.sdk.SipRemoteSyncApi
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.analytics.BackgroundVsForegroundAnalytics
import com.lanvino.common.analytics.DialSourceConstants
import com.lanvino.common.analytics.TrackCallHandover
import com.lanvino.common.analytics.TrackTelecomFrameworkIntegration
import com.lanvino.common.analytics.cp.CpAnalytics
import com.lanvino.common.analytics.cp.db.CpAnalyticsDatabase
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.androidcontacts.ContactPhotoCacheClearer
import com.lanvino.common.authentication.BiometricAuthentication
import com.lanvino.common.authentication.ThirdPartyLauncherSupport
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.GroupChat
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.remotestorage.xmppsync.XmppRemoteSync
import com.lanvino.common.controller.im.remotestorage.xmppsync.XmppSyncUiHelper
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.phone.CallControlByDeviceOrientation
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.ssm.SsmController
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.javashims.JavaFunction1
import com.lanvino.common.localization.LocaleChangedObservable
import com.lanvino.common.messagingandpresence.ChatRooms
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.messagingandpresence.Sms
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.SmartWatchDetector
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.modules.store.AppRatingPrompt
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.nativecontacts.NativeContacts
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.network.NetworkTrafficMonitor
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.pushtotalk.PttAudioDevice
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttDebug
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.PttWifiPerformanceLogger
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderAdapter
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderBespokeLe
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderRxLe
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderSpp
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.snapandsend.PhotosDirectory
import com.lanvino.common.tapi.TAPI
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.common.uiframework.helpers.CallActivityStarter
import com.lanvino.common.uiframework.helpers.CallHeads
import com.lanvino.common.uiframework.helpers.UiStorage
import com.lanvino.common.uiframework.presenters.PresenterManager
import com.lanvino.common.uiframework.theme.Theme
import com.lanvino.common.uireusable.HamburgerMenuBadge
import com.lanvino.common.uireusable.SettingsBadge
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.ImPresenceOffForSipAccounts
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.lanvino.voip.VoipApplication
import com.lanvino.voip.VoipService
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.map
import org.threeten.bp.Clock

/**
 * The app's graph: the one instance of each controller, store and helper that the screens and controllers share.
 * Each is created on first use; [application] is set by the Application before anything reads the graph.
 */
object BriaGraph {
    /**
     * Reading it before the Application assigns it throws UninitializedPropertyAccessException,
     * and so does the first read of any lazy property below whose build touches it.
     */
    lateinit var application: VoipApplication

    /**
     * Kotlin's default lazy is synchronized, so first reads from several threads at once still
     * build a single Settings.
     */
    val settings: Settings by lazy { Settings.get(application) }
    val guiVisibilityStore by lazy { GuiVisibilityStore(settings) }
    val rxSettingsOwner by lazy { RxSettingsOwner(settings) }

    /** The scope of work that lives as long as the app. */
    val appScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    // accounts, provisioning, licence, permissions
    val accounts: IAccounts by lazy { Accounts.get(application) }
    /**
     * Runs in appScope, whose SupervisorJob keeps one failed child coroutine from cancelling the
     * others.
     */
    val accountsFlowable by lazy { AccountsFlowable(accounts, appScope) }
    val clientConfig by lazy { ClientConfig(application) }
    val permissionChecker by lazy { PermissionChecker(application) }
    val permissionsObservable by lazy { PermissionsObservable(permissionChecker) }
    /**
     * ActivityResolver reads this instance's login state to send users who are not logged in to
     * the wizard; thirdPartyLauncherSupport is handed the same one.
     */
    val provisioning by lazy { Provisioning(settings) }
    val licenseController by lazy { LicenseController() }

    // Call history
    val backgroundOrForegroundObservable by lazy { BackgroundOrForegroundObservable(application) }
    /**
     * One database instance, shared by pttCallLogRepo, remoteCallLogStorage and callLogRepo.
     */
    val callLogDatabase by lazy { Room.databaseBuilder(application, CallLogDatabase::class.java, "calllog.db").build() }
    val pttCallLogRepo by lazy { PttCallLogRepo(callLogDatabase, settings, rxSettingsOwner) }
    val remoteCallLogStorage by lazy {
        // Maps each stack instance the observable emits to SipRemoteSyncApi.get of its sipPhone,
        // so every new stack gives a new sync API.
        CallLogRemoteStorage(application, settings, accounts, callLogDatabase, backgroundOrForegroundObservable,
            SipStackManagerInstanceObservable.getObservable().map { SipRemoteSyncApi.get(it.sipPhone) })
    }
    val callLogRepo by lazy {
        // Reads broadWorksModule, so the first read of callLogRepo also builds the BroadWorks
        // module with its billing controller, toaster and network receiver.
        CallLogRepository(settings, callLogDatabase, broadWorksModule, rxSettingsOwner, remoteCallLogStorage, application)
    }

    // instant messages, buddies and presence
    val ownPresenceManager by lazy { OwnPresenceManager(accounts) }

    // the start
    val activityResolver by lazy { ActivityResolver() }

    // calls
    val systemServices by lazy { SystemServices(application) }
    /**
     * The SystemServices instance here is the same one tapi, pttAudioDevice, notificationsHandler
     * and the others read.
     */
    val deviceFeatures by lazy { DeviceFeatures(application, systemServices) }
    val toaster by lazy { Toaster(application, backgroundOrForegroundObservable) }
    val videoController by lazy { VideoController() }
    /**
     * phoneCtrl is one instance; callControlByDeviceOrientation, pttConversations,
     * notificationsHandler, collaborationController, ainaAdapter and thirdPartyLauncherSupport all
     * reach calls through it.
     */
    val phoneCtrl by lazy { PhoneController(application, settings, accounts, videoController) }
    /** Mutes a call's audio and video input while the phone lies face down (FeatureDisableCallMediaInputWhenFaceDown). */
    val callControlByDeviceOrientation by lazy {
        // phoneCtrl.callsApi is read once, when this object is built; SensorManager is looked up
        // by class from the platform.
        CallControlByDeviceOrientation(application, settings, phoneCtrl, videoController, phoneCtrl.callsApi,
            application.getSystemService(SensorManager::class.java), SipStackManagerInstanceObservable.getObservable())
    }

    // instant messages, buddies and presence (continued)
    val imExecutorService by lazy { SingleThreadScheduledAndLoggedExecutor("im") }
    /**
     * Kept by appScope. chatRooms, sipBuddies, fileTransfer, imData and briaShortcutManager all
     * get this same instance.
     */
    val messagingAndPresence by lazy { MessagingAndPresence(appScope, settings) }
    val sms by lazy { Sms(appScope, settings) }
    /**
     * Its enabled flow is the very StateFlow of messagingAndPresence, so chat rooms switch on and
     * off with ImPresence.
     */
    val chatRooms by lazy { ChatRooms(messagingAndPresence) }
    val groupChat by lazy { GroupChat(settings) }
    /** The IM data, with the sync of XMPP messages attached. */
    val imData by lazy {
        // The first read builds the IM executor, messagingAndPresence, sms, chatRooms, groupChat
        // and xmppRemoteSync too. The sync module is attached inside the lazy initializer, so no
        // reader gets the instance before it is attached.
        ImData.getInstance(application, settings, accounts, imExecutorService, messagingAndPresence, sms, chatRooms, groupChat)
            .also { it.attachSyncModule(xmppRemoteSync) }
    }
    /**
     * A getter, not a lazy: each read goes through imData, so the first read of CHAT_REPO builds
     * imData.
     */
    val CHAT_REPO: ChatRepoImpl get() = imData.chatRepo
    val xmppRemoteSync by lazy { XmppRemoteSync(settings, accounts) }
    val xmppSyncUiHelper by lazy { XmppSyncUiHelper(xmppRemoteSync) }
    val xmppRosterEventAggregator by lazy { XmppRosterEventAggregator() }
    val xmppVCardEventAggregator by lazy { XmppVCardEventAggregator() }
    val isComposingSource by lazy { IsComposingSource() }
    /**
     * Takes up the accounts' SDK accounts: messages are received from its start on, which is to come before
     * registration (the XMPP buddies start first, to hear the first roster).
     */
    val chatApi by lazy { xmppBuddies; ChatApi(accounts, isComposingSource, xmppRosterEventAggregator, xmppVCardEventAggregator) }
    /**
     * Like CHAT_REPO, each read goes through chatApi and builds it on first use.
     */
    val chatRoomApi: ChatRoomApiImpl get() = chatApi.chatRoomApi
    val draftInstantMessages by lazy { DraftInstantMessages() }
    /**
     * Passing { chatApi } as a lambda means building fileTransfer does not build chatApi; that
     * waits until the lambda is first called.
     */
    val fileTransfer by lazy { FileTransferApi(application, imData, { chatApi }, messagingAndPresence) }
    val fileUpload by lazy { FileUpload(application, imData, { chatApi }, accounts, accountsFlowable) }
    /**
     * The folder is read through fileTransfer each time the lambda runs, so the first call builds
     * fileTransfer.
     */
    val fileDownloads by lazy { FileDownloads(imData) { fileTransfer.downloadFolder } }
    val photosDirectory by lazy { PhotosDirectory(application) }
    /**
     * chatApi reads this property before it builds itself. XmppBuddies therefore exists, on the
     * same roster and vCard aggregators, before ChatApi gets them.
     */
    val xmppBuddies by lazy { XmppBuddies(accounts, xmppRosterEventAggregator, xmppVCardEventAggregator) }
    val contactsManager by lazy { ContactManager(application) }
    val contactsDB by lazy { ContactsDB(application) }
    /**
     * One instance serves both the presence controller below and ChatInitializer's choice of
     * account for SIP buddies.
     */
    val sipBuddyAccounts by lazy { SipBuddyAccounts(accounts) }
    val sipBuddyPresenceController by lazy { SipBuddyPresenceController(accounts, sipBuddyAccounts) }
    val sipBuddies by lazy {
        // contactsManager::getContactById is bound to the same ContactManager that is also passed
        // in directly.
        SipBuddies(messagingAndPresence, sipBuddyPresenceController, contactsManager, contactsDB, SipBuddyNameFormatterHolder(),
            permissionsObservable, contactsManager::getContactById)
    }
    /**
     * Reading it builds both the SIP and the XMPP buddy sources.
     */
    val buddies by lazy { Buddies(sipBuddies, xmppBuddies) }
    val imListAdapterMentionsHelper by lazy { ImListAdapterMentionsHelper(xmppBuddies) }

    // BroadWorks
    val billingCtrl by lazy { BillingCtrl() }
    /**
     * One receiver shared by BroadWorks, push-to-talk, PTT conversations' source and
     * collaboration.
     */
    val networkStateReceiver by lazy { NetworkStateReceiver(application) }
    /** Its tasks make blocking XSI requests, so they run on the IO threads; a task that fails (e.g. no login yet) is logged. */
    val broadWorksModule: BroadworksModule? by lazy {
        // The added context keeps appScope's SupervisorJob. Tasks launched here are its children,
        // so one failing task leaves the others running, and the handler logs the failure as a
        // warning.
        BroadworksModule(settings, application, accounts, billingCtrl, toaster, networkStateReceiver,
            CoroutineScope(appScope.coroutineContext + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w("BroadworksModule", "task failed", e) }))
    }

    // the screen framework
    val uiStorage by lazy { UiStorage() }
    val presenterManager by lazy { PresenterManager(application) }
    val coloring by lazy { Coloring() }
    val branding by lazy { Branding(settings, appScope) }
    /**
     * application::getString is bound to the Application at construction; Theme's string lookups
     * go through it.
     */
    val theme by lazy { Theme(application::getString, appScope, settings) }
    val ssmController by lazy { SsmController(appScope, settings) }
    val settingsBadge by lazy {
        // Its first read also builds xmppSyncUiHelper with xmppRemoteSync, and
        // remoteCallLogStorage with its database.
        SettingsBadge(application, appScope, settings, accounts, accountsFlowable, ssmController, xmppSyncUiHelper, remoteCallLogStorage)
    }
    /** The drawer's badge, shown on the hamburger button too. */
    val hamburgerMenuBadge by lazy {
        // Maps each settings badge descriptor to the text announced on the hamburger button: None
        // gives null, Icon and Text give their own content description. Used as the lambda's
        // value, this when has to cover every descriptor kind, so a new kind without a branch does
        // not compile.
        HamburgerMenuBadge(settingsBadge.flow.map {
            when (it) {
                SettingsBadge.Descriptor.None -> null
                is SettingsBadge.Descriptor.Icon -> it.contentDescription
                is SettingsBadge.Descriptor.Text -> it.contentDescription
            }
        })
    }

    // analytics, rating prompt, smart watches, telephony state, fixes (misc)
    val cpAnalyticsDatabase by lazy { Room.databaseBuilder(application, CpAnalyticsDatabase::class.java, "cpanalytics.db").build() }
    /**
     * Takes { imData } so the analytics do not build the IM data until they call for it.
     */
    val cpAnalytics by lazy { CpAnalytics(cpAnalyticsDatabase.accountStatsDao(), settings, accounts) { imData } }
    /**
     * A function, not a property: each call looks up UsageStatsManager again and sends the bucket
     * again.
     */
    fun sendAppStandbyBucket() = com.lanvino.common.analytics.sendAppStandbyBucket(application.getSystemService(UsageStatsManager::class.java))
    /** Hears each call's state from the phone controller. */
    val trackCallHandover by lazy { TrackCallHandover() }
    val trackTelecomFrameworkIntegration by lazy { TrackTelecomFrameworkIntegration(appScope, settings) }
    /** The changes of state only: the first is a transition from the state at construction. */
    val backgroundVsForegroundAnalytics by lazy { BackgroundVsForegroundAnalytics(backgroundOrForegroundObservable.observable.skip(1), Clock.systemUTC()) }
    val smartWatchDetector by lazy { SmartWatchDetector(application, appScope) }
    val goodReviewDriver by lazy {
        // versionName can be null, and orEmpty turns that into an empty string; the package info
        // is read once, when goodReviewDriver is first built.
        GoodReviewDriver(settings, application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty(),
            GoodCallQualityProvenObservable(SipStackManagerInstanceObservable.getObservable()).observable, clientConfig,
            LicenseUtil.getAppBaseLicenseType(application))
    }
    val appRatingPrompt by lazy { AppRatingPrompt(application, goodReviewDriver) }
    val tapi by lazy { TAPI(permissionChecker, systemServices.telephonyManager) }
    val imPresenceOffForSipAccounts by lazy { ImPresenceOffForSipAccounts(settings, accounts) }

    // push-to-talk
    val pushToTalk by lazy { PushToTalk(appScope, settings, permissionChecker, networkStateReceiver) }
    /**
     * One executor instance, handed to both pttService and pttConversations.
     */
    val pttExecutor by lazy { SingleThreadScheduledAndLoggedExecutor("ptt") }
    val pttDebug by lazy { PttDebug() }
    val pttService by lazy { PttService(accountsFlowable, pushToTalk, pttExecutor, pttDebug) }
    val pttChannels by lazy { PttChannels(settings) }
    val pttMute by lazy { PttMute(settings) }
    val pttAudioDevice by lazy { PttAudioDevice(systemServices.audioManager) }
    val notificationPtt by lazy { NotificationPtt(application) }
    /**
     * The first read builds most of push-to-talk at once: pttService, pttChannels, pttMute,
     * pttAudioDevice, notificationPtt, pttCallLogRepo with callLogDatabase, phoneCtrl and
     * xmppBuddies among them.
     */
    val pttConversations by lazy {
        PttConversations(application, appScope, application::getString, pushToTalk, SipStackManagerInstanceObservable.getObservable(),
            pttService, settings, permissionChecker, pttExecutor, toaster, phoneCtrl, CallsApiExistenceNotifier.flowable, accounts,
            pttCallLogRepo, systemServices, pttChannels, pttMute, pttAudioDevice, backgroundOrForegroundObservable, xmppBuddies,
            notificationPtt)
    }
    val pttCallHead by lazy { PttCallHead(application, pttConversations, pushToTalk) }
    /** The emergency button calls the number PttEmergencyNumber provisions, if any. */
    val ainaAdapter by lazy {
        // The three responder objects are created here for this adapter alone and are not kept in
        // the graph; the trailing lambda is the emergency action.
        AinaPttVoiceResponderAdapter(appScope, settings, systemServices, AinaPttVoiceResponderBespokeLe(),
            AinaPttVoiceResponderSpp(systemServices, permissionChecker), AinaPttVoiceResponderRxLe(application), pushToTalk,
            pttConversations, pttDebug, permissionsObservable) {
            // PttEmergencyNumber is read each time the lambda runs. takeIf turns an empty value
            // into null, so no call is placed; otherwise phoneCtrl places a Generic call with the
            // PTT dial source.
            settings.getStr(ESetting.PttEmergencyNumber).takeIf { it.isNotEmpty() }
                ?.let { phoneCtrl.call(it, null, "", CallData.ECallType.Generic, DialSourceConstants.PTT) }
        }
    }

    // calls: notifications, the call screen's start, the call head, contacts by number
    val notificationsHandler by lazy {
        // JavaFunction1 wraps findContactByNumber so the handler can call it from Java; each call
        // reaches contactsManager, building it on first use.
        NotificationsHandler(application, appScope, accounts, NotificationManagerCompat.from(application), callLogRepo, pttCallLogRepo,
            settings, phoneCtrl, branding, ownPresenceManager, JavaFunction1 { findContactByNumber(it) }, systemServices)
    }
    val callActivityStarter by lazy { CallActivityStarter(application) }
    val callHeads by lazy { CallHeads(application, backgroundOrForegroundObservable, permissionChecker) }
    /**
     * A number with no local contact gives null; a match comes back wrapped as
     * FindContactResult.LocalContact.
     */
    fun findContactByNumber(number: String): FindContactResult? = contactsManager.findContactByNumber(number)?.let { FindContactResult.LocalContact(it) }

    // conferences (collaboration)
    val coordinatedEventAggregator by lazy { CoordinatedEventAggregator() }
    val collaborationController by lazy {
        CollaborationController(application, settings, accounts, phoneCtrl, networkStateReceiver, coordinatedEventAggregator)
    }

    // contacts: the address book, names, favorites, contact tabs
    val contactNameFormatter: Observable<ContactNameFormatter> by lazy { Observable.just(ContactNameFormatter()) }
    /**
     * Calls go straight to the shared ContactManager, building it on the first call.
     */
    fun getContactById(id: String): Contact? = contactsManager.getContactById(id)
    val androidContactsRepository by lazy {
        // contactNameFormatter is an Observable that emits the one formatter built when it was
        // first read.
        AndroidContactsRepository(permissionsObservable, application.contentResolver, contactNameFormatter, contactsManager, settings)
    }
    /**
     * The change notifier is made here around contactsManager and given only to the cache clearer.
     */
    val contactPhotoCacheClearer by lazy { ContactPhotoCacheClearer(application, AndroidContactsChangeNotifier(contactsManager)) }
    val favoritesApi by lazy { FavoritesApiImpl(application, settings, rxSettingsOwner) }
    val nativeContacts by lazy { NativeContacts(settings) }
    val teams by lazy { TeamsModule(settings, accounts) }

    // settings screens
    val quickResponseHelper by lazy { com.lanvino.voip.ui.main.settings.preferences.QuickResponseHelper(application, settings) }

    // conversation screen
    val contentResolver: android.content.ContentResolver get() = application.contentResolver

    // dialer
    /** The primary account's airtime balance, asked for when its registration changes. */
    val accountBalanceModule by lazy { AccountBalanceModule(application, settings, accounts) }

    // the SDK start, its parallel parts, biometric login (init)
    /** The controllers and the SDK, started once per process by the Application. */
    val controllerAndSipStackStart by lazy { ControllerAndSipStackInitializer.initialize(application) }
    /** The SDK here takes no media-encryption helper (SipStackManager is handed none). */
    val mediaEncryption: Any? = null
    val device by lazy { Utils.getDevice(application) }
    val pttWifiPerformanceLogger by lazy { PttWifiPerformanceLogger(pushToTalk, application.getSystemService(WifiManager::class.java)) }
    val networkTrafficMonitor by lazy { NetworkTrafficMonitor() }
    val snsHttpApi by lazy { SnsHttpApi() }
    val letSdkKnowOfPermissions by lazy { LetSdkKnowOfPermissions() }
    val addGpsSipHeader by lazy { AddGpsSipHeader() }
    val biometricAuthentication by lazy {
        // ContextCompat.getMainExecutor gives an executor that runs tasks on the application's
        // main thread.
        BiometricAuthentication(settings, systemServices, ContextCompat.getMainExecutor(application), application::getString)
    }
    val thirdPartyLauncherSupport by lazy {
        // The calls API, the collaboration controller and the service start are passed as lambdas,
        // so none is built or run until ThirdPartyLauncherSupport calls it. The third starts
        // VoipService by an explicit intent on each call.
        ThirdPartyLauncherSupport(settings, { phoneCtrl.callsApi }, { collaborationController },
            { application.startService(Intent(application, VoipService::class.java)) }, provisioning)
    }
    val briaShortcutManager by lazy {
        // A new LocaleChangedObservable is made here, so its locale receiver is registered with
        // the application when briaShortcutManager is first read; ::findContactByNumber is this
        // object's own lookup.
        BriaShortcutManager(application, callLogRepo, settings, messagingAndPresence, ::findContactByNumber, LocaleChangedObservable(application))
    }
}
