package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * The unread missed calls of the BroadWorks call log. The server keeps no read flag, so the entries marked read are
 * remembered here (per owner, by BroadWorks call log id, while the app runs).
 */
class BwMissedCallStorage(private val settings: Settings) {
    private val read = HashSet<String>()
    private var missed = emptyList<CallLogEntity>()
    private val unread = BehaviorSubject.createDefault(emptyList<CallLogEntity>())

    private val CallLogEntity.key get() = "${settings.owner}/$externalId"

    /** Takes the whole log as last loaded. */
    @Synchronized
    fun update(entities: List<CallLogEntity>) {
        missed = entities.filter { it.callType == CallType.MISSED }
        publish()
    }

    @Synchronized
    fun markAllRead() {
        missed.mapTo(read) { it.key }
        publish()
    }

    private fun publish() = unread.onNext(missed.filter { it.key !in read })

    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> = unread.toFlowable(BackpressureStrategy.LATEST)

    fun getCountOfUnreadMissedCalls(): Flowable<Int> = getUnreadMissedCalls().map { it.size }
}
