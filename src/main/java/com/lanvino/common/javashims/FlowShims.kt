package com.lanvino.common.javashims

import io.reactivex.Flowable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.rx2.asFlowable

/** A Kotlin flow as an Rx Flowable, for Java code. */
fun <T : Any> flowToFlowable(flow: Flow<T>): Flowable<T> = flow.asFlowable()
