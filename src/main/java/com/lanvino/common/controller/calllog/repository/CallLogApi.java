package com.lanvino.common.controller.calllog.repository;

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import kotlin.Unit;

/**
 * One call history backend (local database, remote-synced database or BroadWorks), for the current settings owner.
 * Java, so that its users may read the getters as properties.
 */
public interface CallLogApi {
    /** Stores the entry; its id. */
    Single<Long> put(CallLogEntity entity);

    Single<List<Long>> put(List<CallLogEntity> entities);

    Single<Integer> updateRecordFileName(long id, String fileName);

    Maybe<CallLogEntity> get(long id);

    /** The newest entry of the type. */
    Maybe<CallLogEntity> getLast(CallType callType);

    /** All entries, newest first, again on each change. */
    Flowable<List<CallLogEntity>> getAll();

    Single<Unit> delete(List<CallLogEntity> entities);

    Single<Unit> delete(CallLogEntity entity);

    Single<Unit> delete(CallType... callTypes);

    Single<Unit> deleteAll();

    Completable markAllRead();

    Flowable<Integer> getCountOfUnreadMissedCalls();

    Flowable<List<CallLogEntity>> getUnreadMissedCalls();

    Single<Integer> getCount();

    /** Releases what the backend holds; it is not used afterwards. */
    void destroy();
}
