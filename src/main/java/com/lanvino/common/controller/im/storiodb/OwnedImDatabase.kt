package com.lanvino.common.controller.im.storiodb

import android.app.Application
import androidx.room.Room
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executor

/**
 * The IM database of the current settings owner (one database file per owner), switched when the owner changes.
 * Its queries may run on any thread, the caller's included; change notifications run on [executor].
 */
class OwnedImDatabase(private val application: Application, private val settings: Settings, private val executor: Executor) {
    private val subject = BehaviorSubject.create<ImDatabase>()
    private var owner = settings.owner
    private val opened = HashMap<String, ImDatabase>()

    @Volatile
    var current: ImDatabase = open(owner)
        private set

    /** The current database, then each one switched to. */
    val flowable: Flowable<ImDatabase>
        get() = subject.toFlowable(BackpressureStrategy.LATEST)

    private val ownerObserver = ISettingsOwnerObserver {
        synchronized(this) {
            if (settings.owner != owner) {
                owner = settings.owner
                current = open(owner)
                subject.onNext(current)
            }
        }
    }

    init {
        subject.onNext(current)
        settings.attachWeakOwnerObserver(ownerObserver)
    }

    private fun open(owner: String): ImDatabase = opened.getOrPut(owner) {
        Room.databaseBuilder(application, ImDatabase::class.java, "im_$owner.db").allowMainThreadQueries().setQueryExecutor(executor).build()
    }
}
