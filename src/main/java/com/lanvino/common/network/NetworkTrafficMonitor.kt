package com.lanvino.common.network

import android.net.TrafficStats
import android.os.Process
import com.lanvino.common.util.Log
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/** Logs the app's network traffic once a minute: the bytes received and sent since the line before. */
class NetworkTrafficMonitor {
    fun startLogging() {
        val uid = Process.myUid()
        var received = TrafficStats.getUidRxBytes(uid)
        var sent = TrafficStats.getUidTxBytes(uid)
        Observable.interval(1, TimeUnit.MINUTES).subscribe {
            val nowReceived = TrafficStats.getUidRxBytes(uid)
            val nowSent = TrafficStats.getUidTxBytes(uid)
            Log.d("NetworkTrafficMonitor", "last minute: received ${nowReceived - received} B, sent ${nowSent - sent} B")
            received = nowReceived
            sent = nowSent
        }
    }
}
