package com.lanvino.common.controller.calllog.db.synctable

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Maybe
import io.reactivex.Single

/** The pending sync actions. A put for a call log entry that is gone throws SQLiteConstraintException. */
interface SyncDao {
    fun put(entity: SyncEntity)
    fun put(entities: List<SyncEntity>)
    fun update(entities: List<SyncEntity>)
    fun delete(entity: SyncEntity)
    fun deleteBy(logId: Long, action: Action)
    /** Deletes the rows no request carries (requestId -1). */
    fun deletePendingBy(logId: Long, action: Action)
    fun deletePendingBy(logIds: List<Long>, action: Action)
    fun deleteByRequestId(requestId: Long)
    fun getByRequestId(requestId: Long): Single<List<SyncEntity>>
    fun getByActionAndLogIdBlocking(logId: Long, action: Action, owner: String): Maybe<SyncItemWithCallLog>
    /** Every pending action of the owner's entries, deleted entries included. */
    fun getAllJoinedItemsBy(owner: String): Single<List<SyncItemWithCallLog>>
    /** The entry with its pending actions; empty when there is no such entry. */
    fun getJoinedByCallLogId(callLogId: Long): Maybe<CallLogWithSyncItems>
}

class SyncItemWithCallLog(val item: SyncEntity, val callLog: CallLogEntity)

class CallLogWithSyncItems(val callLog: CallLogEntity, val items: List<SyncEntity>)
