/*
 * Once a minute, logs how many wearable nodes are reachable across all advertised capabilities,
 * along with their ids and display names, and sends that count to analytics. start launches one
 * endless loop in the given scope, and the loop stops only when that scope is cancelled. Each call
 * to start adds another such loop.
 */
package com.lanvino.common.modules.android

import android.app.Application
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.util.Log
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.threeten.bp.Duration

class SmartWatchDetector(private val application: Application,
                         private val scope: CoroutineScope) {

    fun start() {
        scope.launch {
            while (true) {
                // The delay comes before the query, so the first report arrives one minute after
                // start.
                delay(Duration.ofMinutes(1).toMillis())

                Wearable.getCapabilityClient(application).getAllCapabilities(CapabilityClient.FILTER_REACHABLE).addOnSuccessListener {
                    // Nodes are gathered from every capability entry and merged into a set, so a
                    // node listed under several capabilities is counted once if its node objects
                    // compare equal.
                    val reachableNodes = it.flatMap { entry ->
                        entry.value.nodes
                    }.toSet()

                    val nodeStr = reachableNodes.map {
                        "${it.id}:${it.displayName}"
                    }.joinToString()

                    Log.i("SmartWatchDetector", "Wearables found: ${reachableNodes.size} $nodeStr")
                    Analytics.send("smartwatch_count", "quantity", reachableNodes.size.toLong())
                }
            }
        }
    }
}
