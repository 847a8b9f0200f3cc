package com.lanvino.common.util

import java.lang.ref.WeakReference

/**
 * Keeps weakly held observers and notifies them synchronously, on the caller's thread, in the order they were
 * attached. Attaching an observer twice keeps one entry. Observers may attach or detach while being notified: a
 * notification goes to those attached when it started that are still attached when their turn comes.
 */
class SyncObservableDelegate<T> : IObservable<T> {
    private val observers = mutableListOf<WeakReference<T>>()

    override fun attachWeakObserver(observer: T) = synchronized(observers) {
        observers.removeAll { it.get() == null }
        if (observers.none { it.get() === observer }) observers.add(WeakReference(observer))
    }

    override fun detachObserver(observer: T) = synchronized(observers) {
        observers.removeAll { it.get() == null || it.get() === observer }
        Unit
    }

    fun notifyObservers(action: INotificationAction<T>) {
        val snapshot = synchronized(observers) { observers.toList() }
        for (ref in snapshot) {
            val observer = ref.get() ?: continue
            if (synchronized(observers) { observers.contains(ref) }) action.execute(observer)
        }
    }
}
