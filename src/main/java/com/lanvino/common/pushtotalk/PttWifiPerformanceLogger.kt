package com.lanvino.common.pushtotalk

import android.net.wifi.WifiManager
import com.lanvino.common.util.Log
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/** While push-to-talk is on and Wi-Fi is connected, logs the Wi-Fi signal, link speed and band once a minute. */
class PttWifiPerformanceLogger(pushToTalk: PushToTalk, wifiManager: WifiManager) {
    fun ensureStarted() = Unit // started on construction

    private val disposable = Observable.interval(1, TimeUnit.MINUTES).filter { pushToTalk.isEnabled }.subscribe {
        val info = wifiManager.connectionInfo
        if (info.networkId != -1) {
            Log.d("PttWifiPerformanceLogger", "Wi-Fi: ${info.rssi} dBm, ${info.linkSpeed} Mbps, ${info.frequency} MHz")
        }
    }
}
