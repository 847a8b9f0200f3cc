/*
 * Drives the accessory over a classic Bluetooth RFCOMM socket. start() records the observer, and
 * connect() creates the socket for the chosen bonded device and hands it to a new thread. On that
 * thread, listen() connects, sends the last LED colour and reports each byte read until the stream
 * ends or fails. The observer, socket and last colour are volatile fields shared by that thread
 * and the callers. stop() clears the observer and closes the socket, which ends the blocking read.
 */
package com.lanvino.common.pushtotalk.aina

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Build
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Log
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.experimental.and

/**
 * The accessory over Bluetooth's serial port profile: the paired device named "APTT…" is connected on a thread of
 * its own; each byte it sends is the buttons byte, and the LED colour is written as one byte. Without the
 * BLUETOOTH_CONNECT permission (Android S on) it waits for the grant. SPP needs no location permission.
 */
class AinaPttVoiceResponderSpp(private val systemServices: SystemServices, private val permissionChecker: PermissionChecker) :
    IAinaPttVoiceResponder {
    @Volatile private var observer: IAinaPttVoiceResponder.IObserver? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var led: IAinaPttVoiceResponder.Led? = null

    override fun start(observer: IAinaPttVoiceResponder.IObserver) {
        // A second start while started is ignored; stop() clears the observer so that the driver
        // can be started again.
        if (this.observer != null) return
        this.observer = observer
        connect()
    }

    @SuppressLint("MissingPermission")
    private fun connect() {
        val observer = observer ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !permissionChecker.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            observer.stateChanged("Bluetooth permission missing.")
            return
        }
        val device = systemServices.bluetoothManager.adapter?.bondedDevices?.firstOrNull { it.name?.contains("APTT") == true }
        if (device == null) {
            observer.stateChanged("No paired device.")
            return
        }
        val socket = device.createRfcommSocketToServiceRecord(AinaPttVoiceResponderConstants.SPP.SERVICE_UUID)
        this.socket = socket
        thread(name = TAG) { listen(device, socket) }
    }

    @SuppressLint("MissingPermission")
    private fun listen(device: BluetoothDevice, socket: BluetoothSocket) {
        try {
            observer?.stateChanged("Connecting to ${device.name}.")
            socket.connect()
            observer?.stateChanged("Ready and listening.")
            // A colour set before the connection was up was only stored, so it is sent now.
            led?.let { colorLed(it) }
            while (true) {
                val byte = socket.inputStream.read()
                if (byte < 0) break
                // Each bit set in the byte adds its button; for example, byte 0x05 gives PTT1 and
                // EMERGENCY.
                observer?.buttonsPressedChanged(IAinaPttVoiceResponder.Button.entries.filter { (byte.toByte() and it.leCode) == it.leCode }.toSet())
            }
        } catch (e: IOException) {
            Log.e(TAG, "listen", e)
        }
        try {
            socket.close()
        } catch (e: IOException) {
            Log.e(TAG, "listen", e)
        }
        // The field is cleared only if no newer socket has replaced it, so the late end of an old
        // connection doesn't drop the current one.
        if (this.socket === socket) this.socket = null
        observer?.stateChanged("Disconnected.")
        // An empty set releases any button that was held when the link went down.
        observer?.buttonsPressedChanged(emptySet())
    }

    override fun stop() {
        val observer = observer ?: return
        this.observer = null
        observer.stateChanged("Stopped.")
        try {
            socket?.close()
        } catch (e: IOException) {
            Log.e(TAG, "stop", e)
        }
        socket = null
    }

    override fun colorLed(color: IAinaPttVoiceResponder.Led) {
        led = color
        // Without a connected socket, the colour is only remembered, for listen() to send after it
        // connects.
        val socket = socket?.takeIf { it.isConnected } ?: return Log.d(TAG, "Not ready.")
        try {
            socket.outputStream.write(color.code.toInt())
        } catch (e: IOException) {
            Log.e(TAG, "colorLed", e)
        }
    }

    override fun bluetoothPermissionGranted() {
        // Connects only when no socket exists yet; connect() itself returns at once unless the
        // driver is started.
        if (socket == null) connect()
    }

    override fun locationPermissionGranted() {}

    private companion object {
        const val TAG = "AinaPttVoiceResponderSpp"
    }
}
