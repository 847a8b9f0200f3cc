package com.lanvino.common.network

import android.content.Context
import android.net.ConnectivityManager

/** The device's network state, from ConnectivityManager. */
class NetworkStateReceiver(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    data class NetworkEvent(val hasNetwork: Boolean)

    /** The state of the active network now. */
    val activeNetworkEvent: NetworkEvent
        @Suppress("DEPRECATION")
        get() = NetworkEvent(connectivityManager.activeNetworkInfo?.isConnected == true)
}
