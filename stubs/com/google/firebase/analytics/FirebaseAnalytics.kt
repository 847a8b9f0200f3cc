// Stand-in of Firebase Analytics for this build. The served library (24.0.0) was tried: without Google Play
// services and the project's google-services configuration it collects nothing, and under Robolectric its
// measurement code fails verification. Here events and user properties go to the device log (tag "FA").
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${@Suppress("DEPRECATION") params.get(it)}" }
        Log.i(TAG, "Logging event: name=$name, params={${values ?: ""}}")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "Setting user property: $name=$value")
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    companion object {
        private const val TAG = "FA"
        private val instance by lazy { FirebaseAnalytics() }

        /** One instance per process. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
