package com.lanvino.common.uiframework.presenters

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.ScopeBuilder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import kotlinx.coroutines.cancel
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The business side of a screen. PresenterManager makes one per screen descriptor (no-argument constructor), gives it
 * the application context and calls onCreate; it outlives a screen recreated with its activity and is destroyed
 * with the screen. Screens subscribe while started: onSubscribe runs for the first subscriber, onUnsubscribe when the
 * last one leaves. Events reach the subscribers on the main thread.
 */
open class AbstractPresenter {

    interface IPermissionsRequestObserver {
        fun requestOnePermission(permission: String, requestCodeTag: Int, rationale: String)
        fun requestMultiplePermissions(permissions: Set<String>, requestCodeTag: Int, rationale: String)
    }

    lateinit var context: Context
        internal set

    /** Lives from creation to destroy. */
    val scope = ScopeBuilder.getScreenScope(javaClass.simpleName)

    protected val mLazy = LazyHelpers(this)

    private val observers = CopyOnWriteArraySet<IPresenterObserver<*>>()
    private val colorObservers = CopyOnWriteArraySet<IColorChangedObserver>()
    private val permissionObservers = CopyOnWriteArraySet<IPermissionsRequestObserver>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val settings: Settings get() = Settings.get(context)

    private val colorSettings = ESetting.entries.filter { it.name.startsWith("Color") }.toSet()
    private val colorSettingsObserver = ISettingsObserver { changed ->
        val colors = changed.filterTo(HashSet()) { it in colorSettings }
        if (colors.isNotEmpty()) onMain { colorObservers.forEach { it.onColorsChanged(colors) } }
    }

    open fun onCreate() {}

    open fun onDestroy() {}

    open fun onSubscribe() {}

    open fun onUnsubscribe() {}

    fun subscribe(observer: IPresenterObserver<*>) {
        if (observers.add(observer) && observers.size == 1) onSubscribe()
    }

    fun unsubscribe(observer: IPresenterObserver<*>) {
        if (observers.remove(observer) && observers.isEmpty()) onUnsubscribe()
    }

    internal fun hasSubscribers() = observers.isNotEmpty()

    /** Sends the event to the subscribers on the main thread, after [delayMs] if given. */
    @JvmOverloads
    fun firePresenterEvent(type: IPresenterEventTypeEnum, data: Any? = null, delayMs: Int = 0) {
        val event = PresenterEvent(type, data)
        val deliver = Runnable { observers.forEach { it.onPresenterEventReceived(event) } }
        if (delayMs > 0) mainHandler.postDelayed(deliver, delayMs.toLong()) else onMain(deliver)
    }

    private fun onMain(work: Runnable) {
        if (AndroidUtils.isThisMainThread()) work.run() else mainHandler.post(work)
    }

    /** Runs short work off the main thread. */
    protected fun offloadLightWork(work: () -> Unit) = ThreadExecutors.scheduleWork(work)

    protected fun debug(message: String) = Log.d(javaClass.simpleName, message)

    fun getString(id: Int): String = context.getString(id)

    fun getString(id: Int, vararg formatArgs: Any?): String = context.getString(id, *formatArgs)

    /** The colour of the screen's toolbar (a colour setting's value). */
    open val toolbarColor: String get() = settings.getStr(ESetting.ColorNavBar)

    /** Whether registration is allowed over Wi-Fi only; no setting of this app restricts it. */
    open val isWifiOnlyRegistration: Boolean get() = false

    fun noWiFiConnectivity(): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
    }

    fun subscribeColorObserver(observer: IColorChangedObserver) {
        if (colorObservers.add(observer) && colorObservers.size == 1) {
            settings.attachWeakObserver(colorSettingsObserver, colorSettings)
        }
    }

    fun unsubscribeColorObserver(observer: IColorChangedObserver) {
        if (colorObservers.remove(observer) && colorObservers.isEmpty()) settings.detachObserver(colorSettingsObserver)
    }

    fun subscribePermissionsRequestObserver(observer: IPermissionsRequestObserver) {
        permissionObservers.add(observer)
    }

    fun unsubscribePermissionsRequestObserver(observer: IPermissionsRequestObserver) {
        permissionObservers.remove(observer)
    }

    /** Asks the subscribed screen to request [permission]; false when no screen is there to ask. */
    internal fun requestPermission(permission: String, requestCode: Int, rationale: String): Boolean {
        val observer = permissionObservers.firstOrNull() ?: return false
        observer.requestOnePermission(permission, requestCode, rationale)
        return true
    }

    internal fun onRequestPermissionsResult(requestCode: Int, results: IntArray) =
        mLazy.permissionHelperIfMade?.onRequestPermissionsResult(requestCode, results)

    internal fun explanationDialogCancelled(requestCode: Int) =
        mLazy.permissionHelperIfMade?.explanationDialogCancelled(requestCode)

    internal fun destroy() {
        onDestroy()
        if (colorObservers.isNotEmpty()) settings.detachObserver(colorSettingsObserver)
        colorObservers.clear()
        observers.clear()
        permissionObservers.clear()
        mainHandler.removeCallbacksAndMessages(null)
        scope.cancel()
    }
}
