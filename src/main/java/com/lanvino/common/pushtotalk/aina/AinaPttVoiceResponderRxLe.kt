/*
 * Connects to a push-to-talk Bluetooth LE accessory through RxAndroidBle. It reports the
 * accessory's button presses to an observer and writes LED colours back to it. `start` registers a
 * broadcast receiver and calls `startCore`, which watches the adapter state. When the adapter is
 * READY, `scanForDevice` picks a device, `establishConnection` opens a link to it, and
 * `subscribeToButtons` listens for notifications; when the adapter is not READY, every
 * subscription except the adapter-state one is torn down. Bluetooth and audio broadcasts are
 * debounced and rerun `startCore` while the responder is started but not connected. `stop`
 * unregisters the receiver and disposes every subscription.
 */
package com.lanvino.common.pushtotalk.aina

import android.app.Application
import android.content.Context
import com.lanvino.common.util.Log
import com.polidea.rxandroidble2.LogOptions
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlin.experimental.and

class AinaPttVoiceResponderRxLe(private val application: Application) : IAinaPttVoiceResponder {
    private var rxBleClient: RxBleClient = RxBleClient.create(application)

    private var observer: IAinaPttVoiceResponder.IObserver? = null
    private var stateDisposable: Disposable? = null
    private var deviceScanDisposable: Disposable? = null
    private var connectionDisposable: Disposable? = null
    private var connectionStateDisposable: Disposable? = null
    private var buttonsDisposable: Disposable? = null
    private var ledDisposable: Disposable? = null

    private var rxBleConnection: RxBleConnection? = null
    private var isConnected = false
    /**
     * Holds the last requested colour, even one requested while disconnected, so
     * `subscribeToButtons` can reapply it. It is written from the caller of `colorLed` and read
     * from Rx callbacks, hence volatile.
     */
    @Volatile private var led: IAinaPttVoiceResponder.Led? = null
    /**
     * Makes repeated `start` and `stop` calls no-ops, and gates the debounced restart.
     */
    private var shouldBeStarted = false

    init {
        // This is a static call, so the log options apply to the library globally and are
        // reapplied each time an instance is constructed.
        RxBleClient.updateLogOptions(LogOptions.Builder()
            .setLogLevel(3)
            .setMacAddressLogSetting(2)
            .setUuidsLogSetting(2)
            .setShouldLogAttributeValues(true)
            .build()
        )
    }

    override fun start(observer: IAinaPttVoiceResponder.IObserver) {
        // A second `start` while started is ignored, and the new observer is not stored.
        if (shouldBeStarted) return

        Log.d(TAG, "Starting.")
        shouldBeStarted = true
        this.observer = observer
        val filter = android.content.IntentFilter()
        filter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        filter.addAction(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
        filter.addAction(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)


        // Broadcasts from this receiver only feed the debounced restart; they do not touch the
        // connection directly.
        application.registerReceiver(bluetoothEventsBroadcastReceiver, filter)

        startCore()
    }

    private fun startCore() {
        // Disposing everything first means a restart from the debounced path replaces the old scan
        // and connection rather than running alongside them.
        stateDisposable?.dispose()
        deviceScanDisposable?.dispose()
        connectionDisposable?.dispose()
        connectionStateDisposable?.dispose()
        buttonsDisposable?.dispose()
        ledDisposable?.dispose()

        val stateDisposable = rxBleClient.observeStateChanges().startWith(rxBleClient.state).distinctUntilChanged().subscribe({ state ->
            Log.d(TAG, "State: $state")
            if (state == RxBleClient.State.READY) {
                scanForDevice()
            } else {
                observer?.stateChanged(state.toString())

                deviceScanDisposable?.dispose()
                connectionDisposable?.dispose()
                connectionStateDisposable?.dispose()
                buttonsDisposable?.dispose()
                ledDisposable?.dispose()

                // With the connection cleared, later `colorLed` calls only store the colour.
                rxBleConnection = null
                isConnected = false
            }
        }, { e ->
            Log.e(TAG, "stateDisposable", e)
        })

        this.stateDisposable = stateDisposable
    }

    private fun scanForDevice() {
        observer?.stateChanged("Scanning for device.")

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        // The filter is empty, so every advertiser is reported and name matching happens in the
        // `filter` step below.
        val filter = ScanFilter.Builder().build()
        Log.d(TAG, "Starting scan.")
        deviceScanDisposable?.dispose()
        // A device whose name is null never matches. The 15-second `take` completes the stream
        // without an error, so a scan that finds nothing just ends, and only a later debounced
        // broadcast retries it.
        deviceScanDisposable = rxBleClient.scanBleDevices(settings, filter)
            .doOnNext { result ->
                Log.d(TAG, "Found ${result.bleDevice.name} ${result.bleDevice.macAddress}")
            }
            .filter { result -> result.bleDevice.name?.contains("APTT") ?: false }
            .map { result -> result.bleDevice }
            .take(15, java.util.concurrent.TimeUnit.SECONDS)
            .take(1)
            .subscribe(
                { device: RxBleDevice ->
                    Log.i(TAG, "Device found: ${device.name}")

                    establishConnection(device)
                },
                { e: Throwable ->
                    Log.e(TAG, "deviceScanDisposable", e)
                    // Because `isConnected` stays false here, the debounced restart is allowed to
                    // run after a scan error.
                    isConnected = false
                },
            )
    }

    private fun establishConnection(rxBleDevice: RxBleDevice) {

        observer?.stateChanged("Establishing connection.")

        this.connectionStateDisposable?.dispose()
        // This subscription only logs state changes and does not drive any other logic.
        this.connectionStateDisposable = rxBleDevice.observeConnectionStateChanges()
            .startWith(rxBleDevice.connectionState)
            .subscribe(
                { state: RxBleConnection.RxBleConnectionState ->
                    Log.i(TAG, "Connection state: $state")
                },
                { e: Throwable ->
                    Log.e(TAG, "connectionStateDisposable", e)
                },
            )

        connectionDisposable?.dispose()
        // The `false` argument means a direct connection attempt rather than auto-connect. The
        // link stays open while this subscription lives, and disposing it closes the link.
        this.connectionDisposable = rxBleDevice.establishConnection(false)
            .subscribe(
                { connection: RxBleConnection ->
                    this.rxBleConnection = connection
                    subscribeToButtons(connection)
                },
                { e: Throwable ->
                    Log.e(TAG, "connectionDisposable", e)
                    rxBleConnection = null
                },
            )
    }

    private fun subscribeToButtons(rxBleConnection: RxBleConnection) {
        observer?.stateChanged("Ready and listening.")
        this.isConnected = true
        // Reapplies a colour that was requested while no connection existed.
        led?.let { colorLed(it) }

        this.buttonsDisposable?.dispose()
        // `setupNotification` emits an inner Observable of notification payloads, which `flatMap`
        // flattens into single byte arrays.
        this.buttonsDisposable = rxBleConnection.setupNotification(AinaPttVoiceResponderConstants.LE.BUTTONS_CHARACTERISTIC_UUID)
            .flatMap { it }
            .subscribe(
                { bytes: ByteArray ->
                    handleButtonsNotification(bytes)
                },
                { e: Throwable ->
                    Log.e(TAG, "buttonsDisposable", e)
                    // An empty set tells the observer that no button is held, so a press is not
                    // left stuck after the link fails.
                    isConnected = false
                    observer?.buttonsPressedChanged(emptySet())
                },
            )
    }

    private fun handleButtonsNotification(bytes: ByteArray) {
        val byte = bytes[0]

        // A button counts as pressed when all bits of its code are set
        val buttonsPressed = IAinaPttVoiceResponder.Button.values().filter { button ->
            (byte and button.leCode) == button.leCode
        }.toSet()

        Log.d(TAG, "Buttons pressed: $buttonsPressed")

        observer?.buttonsPressedChanged(buttonsPressed)
    }

    /**
     * This shares its lock with the debounced restart block, so a restart cannot interleave with
     * stopping.
     */
    @Synchronized
    override fun stop() {
        if (!shouldBeStarted) return
        shouldBeStarted = false

        Log.d(TAG, "Stopping.")
        observer?.stateChanged("Stopped.")
        observer = null

        try {
            // Unregistering can throw, for example if the receiver is not registered; the
            // exception is logged and stopping continues.
            application.unregisterReceiver(bluetoothEventsBroadcastReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "stop", e)
        }


        // Disposing `stateDisposable` as well means later adapter changes no longer trigger a
        // scan.
        ledDisposable?.dispose()
        buttonsDisposable?.dispose()
        stateDisposable?.dispose()
        connectionStateDisposable?.dispose()
        connectionDisposable?.dispose()
        deviceScanDisposable?.dispose()
        isConnected = false
        rxBleConnection = null
    }

    override fun colorLed(color: IAinaPttVoiceResponder.Led) {
        Log.d(TAG, "Color to $color")
        // The colour is stored before the connection check so it can be reapplied once connected.
        led = color

        val connection = rxBleConnection
        if (connection == null) {
            Log.d(TAG, "Not ready.")
            return
        }

        val buffer = byteArrayOf(color.code)
        // Disposing the previous write drops its subscription, so only the latest colour write
        // stays subscribed.
        ledDisposable?.dispose()
        ledDisposable = connection.writeCharacteristic(AinaPttVoiceResponderConstants.LE.LEDS_CHARACTERISTIC_UUID, buffer).subscribe({
        }, { e ->
            Log.e(TAG, "colorLed", e)
        })
    }

    override fun bluetoothPermissionGranted() {
        //ignored on le
    }

    override fun locationPermissionGranted() {
        //ignored on le
    }

    /**
     * This must be declared before the restart subscription below, because property initializers
     * run in order and that subscription uses this subject when the object is constructed. The
     * events carry no data; only their timing matters.
     */
    private val bluetoothEventsSubject = PublishSubject.create<Any>()

    private val bluetoothEventsBroadcastReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: android.content.Intent) {
            Log.d(TAG, "onReceive $intent")
            bluetoothEventsSubject.onNext(Any())
        }
    }

    // Restarts the connection once bluetooth events have settled, if still started but not connected
    private val bluetoothEventRestartDisposable = bluetoothEventsSubject
        .debounce(5, java.util.concurrent.TimeUnit.SECONDS, Schedulers.computation())
        .subscribe(
            {
                // `debounce` fires on the computation scheduler 5 seconds after the last broadcast
                // in a burst, so a burst of broadcasts gives at most one restart, and the lock
                // guards the fields against `stop`.
                synchronized(this@AinaPttVoiceResponderRxLe) {
                    if (!isConnected && shouldBeStarted) {
                        Log.i(TAG, "Restarting.")
                        startCore()
                    }
                }
            }, { e ->
                Log.fail(TAG, e)
            },
        )

    companion object {
        private const val TAG = "AinaPttVoiceRespRxLe"
    }
}
