package com.lanvino.common.rx

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/** The schedulers a class runs on, given to it so that it can be handed others. */
interface SchedulerProvider {
    fun computation(): Scheduler
    fun io(): Scheduler
}

class SchedulerProviderProduction : SchedulerProvider {
    override fun computation(): Scheduler = Schedulers.computation()
    override fun io(): Scheduler = Schedulers.io()
}
