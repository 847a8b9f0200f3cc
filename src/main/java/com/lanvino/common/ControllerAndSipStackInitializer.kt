/*
 * Starts the controller graph and the SIP SDK on two daemon threads, reports each one's progress
 * as step numbers, and can later tear them down. The controller thread reads BriaGraph members in
 * four groups, publishing 1 to 4, then sets controllersCreated and notifies ControllerObservable.
 * The SDK thread waits for READ_PHONE_STATE, creates the SDK, and then waits on
 * ControllerObservable before building SipStackManager from those controllers, so its steps 2 to 6
 * depend on the controller thread. initInParallel starts further components at once on the
 * computation scheduler. destroy disposes that work, then stops the stack manager before
 * destroying the SDK.
 */
package com.lanvino.common

import android.Manifest
import android.app.Application

import androidx.core.os.UserManagerCompat

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.NoncriticalComponentsInitializer
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.sdkwrapper.SipPhoneAndroidManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import kotlin.concurrent.thread

object ControllerAndSipStackInitializer {

    private const val TAG = "ControllerAndSipStackInitializer"
    /**
     * Totals for the two progress streams: 4 equals the last value the controller thread publishes
     * and 6 the last value the SDK thread publishes, so a listener can show, for example, 3 of 4
     * or 5 of 6.
     */
    const val CONTROLLER_INIT_STEPS = 4
    const val SDK_INIT_STEPS = 6

    /**
     * Set to true only at the end of the controller thread, and nothing here resets it.
     */
    var controllersCreated = false
    /**
     * Null until the SDK thread creates it; destroy skips the SDK teardown while it is still null.
     */
    internal var mSipPhoneAndroid: SipPhoneAndroid? = null
    internal var mSipStackManager: SipStackManager? = null
    /**
     * Kept so that destroy can dispose the merged parallel init started by initInParallel.
     */
    private var initInParallelDisposable: Disposable? = null

    /**
     * Built on the SDK thread; its lambda reads licenseController.isLicensed on each call instead
     * of caching a value.
     */
    internal var mLicenseChecker: ILicenseChecker? = null
    // Published to report the progress of the initialization steps.
    private val controllerInitStepsSubject = BehaviorSubject.createDefault(0).toSerialized()
    /**
     * Exposed as a plain Observable so callers can only read it. The BehaviorSubject starts at 0
     * and replays the latest step to new subscribers, and toSerialized orders onNext calls made
     * from different threads.
     */
    val controllerInitStepsObservable: Observable<Int> = controllerInitStepsSubject
    private val sdkInitStepsSubject = BehaviorSubject.createDefault(0).toSerialized()
    val sdkInitStepsObservable: Observable<Int> = sdkInitStepsSubject

    /**
     * Becomes true only after all six SDK steps, just before the noncritical components start.
     */
    var sdkInit: Boolean = false


    /**
     * Returns at once; all work happens on the two named daemon threads, which run concurrently.
     * The log records whether the user is unlocked when init starts.
     */
    fun initialize(application: Application) {
        Log.i(TAG, "isUserUnlocked: ${UserManagerCompat.isUserUnlocked(application)}")

        thread(name = "Controller-init-thread", isDaemon = true) {
            // Each value is read and discarded; only the effect of accessing the property matters,
            // and the grouping fixes which step number follows each group.
            BriaGraph.settings; BriaGraph.accounts; BriaGraph.provisioning
            controllerInitStepsSubject.onNext(1)
            BriaGraph.licenseController; BriaGraph.ownPresenceManager
            controllerInitStepsSubject.onNext(2)
            BriaGraph.videoController; BriaGraph.phoneCtrl
            controllerInitStepsSubject.onNext(3)
            // The chat API takes up the accounts before their registration starts.
            BriaGraph.chatApi; BriaGraph.collaborationController
            controllerInitStepsSubject.onNext(4)
            // The flag is set before the notification, so a listener reacting to it already sees
            // true.
            controllersCreated = true
            ControllerObservable.notifyControllersCreated()
        }

        // SDK create thread
        thread(name = "SDK-init-thread", isDaemon = true) {

            // Wait for PHONE_STATE permission
            Log.i(TAG, "initializeFramework: waiting on PHONE_STATE permission")
            // Seeds the observable with the current permission state, so an already granted
            // permission lets the next line pass at once.
            PhoneStatePermissionObservable.setNewValue(PermissionHandler.checkPermission(application, Manifest.permission.READ_PHONE_STATE))
            // Blocks this thread until a true value arrives; if the permission is never granted,
            // the SDK steps never start.
            PhoneStatePermissionObservable.getObservable().filter { it }.blockingFirst()
            Log.i(TAG, "initializeFramework: PHONE_STATE permission granted.")

            // Step 1 means the permission is granted and SDK creation is about to start.
            sdkInitStepsSubject.onNext(1)
        // Create SDK
            mSipPhoneAndroid = SipPhoneAndroidManager.create(application, Settings.get(application))
            // Brief pause after creating the SDK.
            Thread.sleep(1)
            Log.d(TAG, "initializeFramework: SDK available")

            // Wait for controllers
            ControllerObservable.getObservable().blockingFirst()
            // Step 2 is reached only when both the SDK exists and the controllers have been
            // created.
            sdkInitStepsSubject.onNext(2)

            // All controllers available, inject them into SipStackManager.
            mSipStackManager = SipStackManager(
                application,
                BriaGraph.videoController ,
                BriaGraph.phoneCtrl,
                mSipPhoneAndroid!!,
                BriaGraph.settings,
                BriaGraph.accounts,
                BriaGraph.ownPresenceManager,
                BriaGraph.systemServices.audioManager,
                BriaGraph.mediaEncryption,
                BriaGraph.toaster,
                BriaGraph.device,
                BriaGraph.deviceFeatures
            )
            // Construction needs the controllers created by the other thread and the SDK instance
            // from this one, which is why it follows both waits.
            Log.d(TAG, "initializeFramework: SipStackManager initialized")
            sdkInitStepsSubject.onNext(3)

            // Other components get the stack manager only here, after construction; step 4
            // follows.
            SipStackManagerInstanceObservable.notifyNewValue(mSipStackManager!!)
            sdkInitStepsSubject.onNext(4)

            // Initialize account registration
            mLicenseChecker = ILicenseChecker { BriaGraph.licenseController.isLicensed }
            ((Accounts.get(BriaGraph.application) as Accounts)).initRegistration(mSipStackManager!!.sipPhone, mLicenseChecker!!, BriaGraph.backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background)
            // Account registration was started on the previous line with the SDK phone, the
            // license checker and whether the app is in the background right now; the phone
            // controller is marked ready only after that.
            BriaGraph.phoneCtrl.onReadyCtrl()

            // Call heads start only once registration and the phone controller are ready.
            BriaGraph.callHeads.start()

        // Make sure the notifications handler gets created even if it isn't referenced
        BriaGraph.notificationsHandler
            // The previous line only reads the property, as the controller thread does.
            sdkInitStepsSubject.onNext(5)

            // Each controller receives the same stack manager in turn on this thread; step 6 is
            // not published until all of them and the call activity starter have finished.
            BriaGraph.licenseController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.collaborationController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.videoController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.phoneCtrl.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.callActivityStarter.ensureStarted()
            BriaGraph.callControlByDeviceOrientation
            sdkInitStepsSubject.onNext(6)

            sdkInit = true

            // Runs last, after sdkInit is set, and receives the SDK instance created above.
            NoncriticalComponentsInitializer.initialize(application, mSipPhoneAndroid!!)
        }
    }

    /**
     * Each entry emits a single 1, moves to a computation thread with observeOn, runs one start
     * call in map, then maps the result to 0, so all 17 sources share the Int type that merge
     * needs.
     */
    internal fun initInParallel() {

        Log.d(TAG, "Start init in parallel.")

        // Run the various component inits in parallel on the computation scheduler.
        val observables = listOf(
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map<PttConversations?>({ it -> BriaGraph.pttConversations })
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map<PttCallHead?>({ it -> BriaGraph.pttCallHead })
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.ainaAdapter.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.pttWifiPerformanceLogger.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.networkTrafficMonitor.startLogging()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.contactPhotoCacheClearer.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.imPresenceOffForSipAccounts.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.snsHttpApi.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.fileDownloads.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.trackTelecomFrameworkIntegration.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.trackCallHandover.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> EntryPointTracker.trackUnknownEntryPoints()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.cpAnalytics.noteClientLaunch()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.letSdkKnowOfPermissions.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.sendAppStandbyBucket()}
                        .map {_ -> 0},
                Observable.just<Int>(1)
                        .observeOn(Schedulers.computation())
                        .map {_ -> BriaGraph.addGpsSipHeader.ensureStarted()}
                        .map {_ -> 0},
                Observable.just<Int?>(1)
                        .observeOn(Schedulers.computation())
                        .map<Int?>({ it -> 0 })
        )

        // merge subscribes to all 17 sources at once. lastOrError succeeds only after every source
        // completes, and since each emits one 0 the stream is never empty. An error from any
        // source ends the merge and goes to Log.fail.
        initInParallelDisposable = Observable.merge<Int?>(observables)
                .lastOrError()
                .subscribe(
                        { Log.d(TAG, "Init in parallel done.") },
                        { e -> Log.fail(TAG, e) }
                )
    }

    /**
     * Shutdown order is parallel init, then stack manager, then SDK. Any exception is caught and
     * logged, so an exception from stop skips the SDK destroy, and the fields are not cleared
     * here.
     */
    fun destroy() {
        try {
            initInParallelDisposable?.dispose()

            if (mSipStackManager != null) {
                Log.d(TAG, "die: Destroying SipStackManager")
                mSipStackManager?.stop()
                Log.d(TAG, "die: Destroyed SipStackManager")
            }

            if (mSipPhoneAndroid != null) {
                Log.d(TAG, "die: Destroying SDK")
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(TAG, "die: Destroyed SDK")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Non fatal error during shutdown.", e)
        }
    }
}
