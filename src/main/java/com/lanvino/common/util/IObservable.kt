package com.lanvino.common.util

/**
 * Observers are held weakly: the one who attaches keeps its observer alive (e.g. in a field).
 */
interface IObservable<T> {
    fun attachWeakObserver(observer: T)
    fun detachObserver(observer: T)
}
