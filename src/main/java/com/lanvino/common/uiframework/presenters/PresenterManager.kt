package com.lanvino.common.uiframework.presenters

import android.content.Context
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log

/**
 * Holds the presenters, one per screen descriptor, so a screen recreated with its activity finds its presenter again.
 */
class PresenterManager(private val context: Context) {

    private val presenters = HashMap<IScreenEnum, AbstractPresenter>()

    /** The presenter of [descriptor], made and created on first use. */
    fun <P : AbstractPresenter> getPresenter(presenterClass: Class<P>, descriptor: IScreenEnum): P {
        synchronized(presenters) { presenters[descriptor] }?.let { existing ->
            if (presenterClass.isInstance(existing)) return presenterClass.cast(existing)!!
            Log.bug(TAG, "${descriptor.name()} has a ${existing.javaClass.simpleName}, not a ${presenterClass.simpleName}")
            destroyPresenter(descriptor)
        }
        val presenter = presenterClass.getDeclaredConstructor().newInstance()
        presenter.context = context.applicationContext
        synchronized(presenters) { presenters[descriptor] = presenter }
        presenter.onCreate()
        return presenter
    }

    /** Destroys the presenter of [descriptor]; false when it has none. */
    fun destroyPresenter(descriptor: IScreenEnum): Boolean {
        val presenter = synchronized(presenters) { presenters.remove(descriptor) } ?: return false
        presenter.destroy()
        return true
    }

    /** Drops the presenters no screen is subscribed to; their screens get new ones when they need them. */
    fun onLowMemory() {
        val idle = synchronized(presenters) { presenters.filterValues { !it.hasSubscribers() }.keys.toList() }
        Log.d(TAG, "Low memory: destroying ${idle.size} idle presenters")
        idle.forEach { destroyPresenter(it) }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        all().forEach { it.onRequestPermissionsResult(requestCode, results) }
    }

    fun explanationDialogCancelled(requestCode: Int) {
        all().forEach { it.explanationDialogCancelled(requestCode) }
    }

    private fun all() = synchronized(presenters) { presenters.values.toList() }

    private companion object {
        const val TAG = "PresenterManager"
    }
}
