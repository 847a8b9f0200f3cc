/*
 * Turns ConnectivityManager's network information into NetworkEvent values in two ways: a one-off
 * read of the active network, and a Flowable that emits the current state on subscription and then
 * follows the default-network callbacks until cancelled. Both paths map a NetworkInfo through
 * networkEventOf, so they report connectivity and type the same way.
 */
package com.lanvino.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** The device's network state, from ConnectivityManager. */
class NetworkStateReceiver(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    enum class ENetworkType { NONE, WIFI, MOBILE, OTHER }

    data class NetworkEvent(val hasNetwork: Boolean, val networkType: ENetworkType)

    /** The state of the active network now. */
    val activeNetworkEvent: NetworkEvent
        @Suppress("DEPRECATION")
        get() = networkEventOf(connectivityManager.activeNetworkInfo)

    @Suppress("DEPRECATION")
    private fun networkEventOf(networkInfo: NetworkInfo?): NetworkEvent {
            // A network that is present but not connected counts as no network: a Wi-Fi link still
            // connecting gives NetworkEvent(false, NONE).
            val info = networkInfo?.takeIf { it.isConnected }
            return NetworkEvent(info != null, when (info?.type) {
                null -> ENetworkType.NONE
                ConnectivityManager.TYPE_WIFI -> ENetworkType.WIFI
                // Any other connected type, such as Ethernet or a VPN, falls to OTHER.
                ConnectivityManager.TYPE_MOBILE -> ENetworkType.MOBILE
                else -> ENetworkType.OTHER
            })
        }

    /** The state of the active network when subscribed, then at each change of the default network. */
    val networkEventFlowable: Flowable<NetworkEvent> = Flowable.create({ emitter ->
        val callback = object : ConnectivityManager.NetworkCallback() {
            @Suppress("DEPRECATION")
            override fun onAvailable(network: Network) = emitter.onNext(networkEventOf(connectivityManager.getNetworkInfo(network)))
            // A lost default network is reported as no network at once; a replacement default
            // arrives later through onAvailable.
            override fun onLost(network: Network) = emitter.onNext(NetworkEvent(false, ENetworkType.NONE))
        }
        // The current state goes out before registering, so a subscriber gets a value even if no
        // callback ever fires.
        emitter.onNext(activeNetworkEvent)
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Cancelling the subscription unregisters the callback; with LATEST backpressure a slow
        // subscriber sees only the newest event.
        emitter.setCancellable { connectivityManager.unregisterNetworkCallback(callback) }
    }, BackpressureStrategy.LATEST)
}
