package com.lanvino.voip

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.BriaVoipServiceSemaphore

/** The app's service: the notifications' actions (BriaVoipServiceIntent) are sent here and go on to the notifications. */
class VoipService : Service() {
    override fun onCreate() {
        super.onCreate()
        BriaVoipServiceSemaphore.serviceExists.onNext(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { BriaGraph.notificationsHandler.handleAction(it) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        BriaVoipServiceSemaphore.serviceExists.onNext(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
