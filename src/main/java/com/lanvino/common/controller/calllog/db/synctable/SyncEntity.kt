package com.lanvino.common.controller.calllog.db.synctable

/**
 * A change of call log entry [logId] still to be confirmed by the sync server (table sync). [requestId] is the
 * request that carries it, -1 while none does (not sent yet, or the request failed).
 */
data class SyncEntity(
    val logId: Long,
    val action: Action,
    var requestId: Long = -1,
    var tryCount: Int = 0,
    var id: Long = 0,
)

enum class Action { SYNC_ITEM, MARK_AS_SEEN, DELETE_ITEM }
