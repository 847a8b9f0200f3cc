/*
 * Wraps Firebase Analytics in a process-wide singleton. init stores the Application and Settings,
 * then creates the FirebaseAnalytics instance only when the FeatureFirebaseAnalytics setting is
 * true. Every send overload packs its payload into a Bundle and goes through sendEvent, which
 * drops the event while no instance exists and otherwise hands logEvent to
 * ThreadExecutors.scheduleWork inside a catch-all. Events sent before init or after
 * disabledFirebaseApi are dropped, not queued. The nested objects only build event names and
 * parameters for specific flows.
 */
package com.lanvino.common.analytics

import android.app.Application
import android.os.Bundle

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

object Analytics {
    private const val TAG = "Analytics"

    private var settings : Settings? = null
    private var application : Application? = null

    @JvmStatic
    fun init(application: Application, settings: Settings) {
        this.application = application
        this.settings = settings
        initFirebaseApi()
    }

     /**
      * Public so the instance can be created again later, for example after disabledFirebaseApi. A
      * null settings fails the feature check, so a call made before init returns at the first
      * guard.
      */
     fun initFirebaseApi() {
        if (settings?.getBool(ESetting.FeatureFirebaseAnalytics) != true) {
            Log.i(TAG, "feature firebase analytics is disabled")
            return
        }

        if (application == null) {
            Log.i(TAG, "Not yet initialized.")
            return
        }

        if (firebaseAnalyticsApi != null) {
            Log.i(TAG, "Firebase API already init")
            return
        }

        firebaseAnalyticsApi = FirebaseAnalytics.getInstance(application!!)
    }

    /**
     * Only drops the reference: later sendEvent calls return early, and initFirebaseApi can create
     * the instance again if the feature is still on.
     */
    fun disabledFirebaseApi() {
        firebaseAnalyticsApi = null
    }

    /**
     * Null means analytics is off; each send path reads it, and the block scheduled in sendEvent
     * reads it again when it runs.
     */
    private var firebaseAnalyticsApi: FirebaseAnalytics? = null

    @JvmStatic
    fun isFirebaseAnalyticsInit() : Boolean {
        return firebaseAnalyticsApi != null
    }

    @JvmStatic
    fun send(event: String) {
        sendEvent(event, null)
    }

    /**
     * This overload and the two below wrap a single key/value in a Bundle sized for one entry and
     * differ only in the value type.
     */
    @JvmStatic
    fun send(event: String, dataKey: String, textData: String) {
        val data = Bundle(1)
        data.putString(dataKey, textData)
        sendEvent(event, data)
    }

    @JvmStatic
    fun send(event: String, dataKey: String, intData: Int) {
        val data = Bundle(1)
        data.putInt(dataKey, intData)
        sendEvent(event, data)
    }

    @JvmStatic
    fun send(event: String, dataKey: String, dataValue: Long) {
        val data = Bundle(1)
        data.putLong(dataKey, dataValue)
        sendEvent(event, data)
    }

    @JvmStatic
    fun send(event: String, bundleData: Bundle) {
        sendEvent(event, bundleData)
    }

    /**
     * Unlike sendEvent, this runs on the caller's thread with no init check; the safe call makes
     * it a no-op while the instance is null.
     */
    @JvmStatic
    fun setUserProperty(propKey: String, propValue: String?) {
        firebaseCatchUncheckedExceptions {
            firebaseAnalyticsApi?.setUserProperty(propKey, propValue)
        }
    }

    /**
     * Reports a screen as a SCREEN_VIEW event logged directly rather than scheduled; null names go
     * into the Bundle as they are.
     */
    @JvmStatic
    fun setCurrentScreen(screenName: String?, screenClass: String?) {
        firebaseCatchUncheckedExceptions {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
            firebaseAnalyticsApi?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        }
    }

    private fun sendEvent(event: String, bundle: Bundle?) {
        if (!isFirebaseAnalyticsInit()) {
            Log.i(TAG, "app analytics is disabled")
            return
        }

        // The field is re-read inside the block, so if the block runs after disabledFirebaseApi
        // the event is skipped.
        ThreadExecutors.scheduleWork {
            firebaseCatchUncheckedExceptions {
                firebaseAnalyticsApi?.logEvent(event, bundle)
            }
        }
    }

    // Any failure inside the Firebase API is logged and swallowed
    private inline fun firebaseCatchUncheckedExceptions(block: () -> Unit) {
        // Catching Throwable rather than Exception means Errors from the block are also logged and
        // swallowed.
        try {
            block()
        } catch (e: Throwable) {
            Log.fail(TAG, e)
        }
    }


    /**
     * Each step is one subscription_flow event whose item_id names the step; error codes are
     * appended, so code 3 becomes purchase_not_ready_3.
     */
    object SubscriptionFlow {
        fun subscriptionScreenShown() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "subscription_screen_shown")
        }

        fun alreadySubscribed() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "already_subscribed")
        }

        fun yearlyFlowSelected() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "yearly_flow_selected")
        }

        fun monthlyFlowSelected() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "monthly_flow_selected")
        }

        @JvmStatic
        fun ctrlNotReady() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "ctrl_not_ready")
        }

        fun googlePlayBillingPurchaseNotReady(code: Int) {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "purchase_not_ready_$code")
        }

        fun googlePlayBillingClientFlowStarted() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "billing_client_flow_started")
        }

        fun googlePlayBillingClientFlowFailed() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "billing_client_flow_failed")
        }

        /*
            A "simple" return of the google purchase error code.
         */
        fun googlePlayBillingPurchaseUpdateError(code: Int) {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "purchase_update_error_$code")
        }

        fun googlePlayBillingPurchaseSuccess() {
            Analytics.send(Analytics.SubscriptionFlow.EVENT, "item_id", "purchase_update_success")
        }

        val EVENT = "subscription_flow"
    }


    object UiInteraction {
        /**
         * Notifies analytics that a user interacted with app
         * @param type example values: notification_action, main_screen_bottom_navigation
         * @param target example values: lock, delete, right_swipe
         */
        fun logInteraction(type: String, target: String) {
            // Each call counts one interaction: kind is the type, sub_kind the target and value is
            // fixed at 1.
            val bundle = Bundle()
            bundle.putString("kind", type)
            bundle.putString("sub_kind", target)
            bundle.putInt("value", 1)
            Analytics.send("ui_interaction", bundle)
        }

        object Notifications {
            fun log(action: String) =
                logInteraction("notification_action", action)
        }
    }

    object HardButton {
        /**
         * logs hardware button press 'hon_headset_ptt'
         */
        fun logHeadsetPtt() = log("hon_headset_ptt")
        fun logAina(buttons: Set<IAinaPttVoiceResponder.Button>) {
            // Sends one hard_button event per button, named aina_ plus the lowercased constant
            // name, so a constant VOLUME_UP would give aina_volume_up; an empty set sends nothing.
            // Locale.ROOT keeps the lowercasing independent of the device language.
            buttons.map { it.name.lowercase(Locale.ROOT) }.map { "aina_$it" }.forEach { log(it) }
        }

        private fun log(button: String) {
            val bundle = Bundle().apply { putString("name", button) }
            Analytics.send("hard_button", bundle)
        }
    }
}
