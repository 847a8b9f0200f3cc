package com.lanvino.common.controller.calllog.db

import androidx.room.RoomDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao
import com.lanvino.common.controller.calllog.db.synctable.SyncDao

/**
 * The call history: SIP call log, its pending remote-sync actions and the push-to-talk log. Built with
 * Room.databaseBuilder, which finds [CallLogDatabase_Impl].
 */
abstract class CallLogDatabase : RoomDatabase() {
    abstract fun callLogDao(): CallLogBaseDao

    /** Deletes rows. */
    abstract fun hardDeleteDao(): HardDelete

    /** Flags rows deleted and keeps them until the sync server confirms the deletion. */
    abstract fun softDeleteDao(): DeleteDao

    abstract fun syncDao(): SyncDao

    abstract fun pttCallLogDao(): PttCallLogDao
}
