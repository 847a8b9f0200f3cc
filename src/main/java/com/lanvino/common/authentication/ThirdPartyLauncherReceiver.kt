package com.lanvino.common.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvino.common.modules.BriaGraph

/** Receives a third-party launcher's LOGIN and LOGOUT intents (the manifest names their actions). */
class ThirdPartyLauncherReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = BriaGraph.thirdPartyLauncherSupport.handleIntent(intent)
}
