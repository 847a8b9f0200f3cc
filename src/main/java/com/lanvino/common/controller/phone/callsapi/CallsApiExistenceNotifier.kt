package com.lanvino.common.controller.phone.callsapi

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** The calls API, once the phone controller is ready; a new subscriber gets it at once. */
object CallsApiExistenceNotifier {
    private val processor = BehaviorProcessor.create<CallsApiImpl>()

    val flowable: Flowable<CallsApiImpl> = processor.onBackpressureLatest()

    fun notifyNewValue(callsApi: CallsApiImpl) = processor.onNext(callsApi)
}
