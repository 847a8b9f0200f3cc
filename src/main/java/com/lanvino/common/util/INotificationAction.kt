package com.lanvino.common.util

/** One notification, run for each observer. */
fun interface INotificationAction<T> {
    fun execute(observer: T)
}
