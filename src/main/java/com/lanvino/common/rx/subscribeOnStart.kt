package com.lanvino.common.rx

import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/*
 * Subscribes a screen to a source when it starts: values are handled on the main thread, errors logged, and the
 * subscription goes into the screen's start/stop disposables, which are cleared at stop.
 */

fun <T : Any> Flowable<T>.subscribeOnStart(disposables: CompositeDisposable, action: (T) -> Unit) {
    disposables.add(observeOn(AndroidSchedulers.mainThread()).subscribe(action) { Log.fail("subscribeOnStart", it) })
}

fun <T : Any> Observable<T>.subscribeOnStart(disposables: CompositeDisposable, action: (T) -> Unit) {
    disposables.add(observeOn(AndroidSchedulers.mainThread()).subscribe(action) { Log.fail("subscribeOnStart", it) })
}

@JvmName("subscribeFlowableOnStart")
fun <T : Any> subscribeOnStart(source: Flowable<T>, disposables: CompositeDisposable, action: (T) -> Unit) =
    source.subscribeOnStart(disposables, action)

@JvmName("subscribeObservableOnStart")
fun <T : Any> subscribeOnStart(source: Observable<T>, disposables: CompositeDisposable, action: (T) -> Unit) =
    source.subscribeOnStart(disposables, action)
