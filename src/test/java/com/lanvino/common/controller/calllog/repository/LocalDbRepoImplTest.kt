/*
 * Defines await and call, helpers used by the other call-log tests in this package, and tests
 * LocalDbRepoImpl and PttCallLogRepo on an in-memory database. Both repositories read through
 * RxSettingsOwner, so changing settings.owner switches the rows that their queries return,
 * including on flowables obtained earlier. The tests also check that adding entries keeps at most
 * the newest 200 per owner and leaves other owners' rows alone.
 */
package com.lanvino.common.controller.calllog.repository

import androidx.room.Room
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * Skips emissions until one meets the condition and returns it. If none does within 5 seconds,
 * blockingFirst throws the timeout. With { true } it takes the first emission.
 */
fun <T> Flowable<T>.await(condition: (T) -> Boolean): T = filter(condition).timeout(5, TimeUnit.SECONDS).blockingFirst()

/**
 * Missed calls are created unread and all other types read.
 */
fun call(number: String, type: CallType, date: Long, owner: String = "alice") =
    CallLogEntity(provisioningUser = owner, number = number, callType = type, date = date, unread = type == CallType.MISSED)

@RunWith(RobolectricTestRunner::class)
class LocalDbRepoImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings(context).apply { owner = "alice" }
    private val owner = RxSettingsOwner(settings)
    private val db = Room.inMemoryDatabaseBuilder(context, CallLogDatabase::class.java).allowMainThreadQueries().build()
    private val repo = LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, owner)

    @Test
    fun callsAreLoggedReadMarkedAndDeletedForTheCurrentOwner() {
        val missedId = repo.put(call("100", CallType.MISSED, 1000)).blockingGet()
        repo.put(listOf(call("200", CallType.OUTGOING, 2000), call("300", CallType.MISSED, 3000))).blockingGet()
        // Bob's row is written through the DAO and must not appear in alice's results.
        db.callLogDao().put(call("400", CallType.MISSED, 4000, owner = "bob")).blockingGet()

        // Results are ordered newest first by date.
        assertEquals(listOf("300", "200", "100"), repo.all.await { it.size == 3 }.map { it.number })
        assertEquals("300", repo.getLast(CallType.MISSED).blockingGet().number)
        // Calls 100 and 300 are the two unread missed calls.
        assertEquals(2, repo.countOfUnreadMissedCalls.await { true })
        repo.markAllRead().blockingAwait()
        assertEquals(0, repo.countOfUnreadMissedCalls.await { true })

        repo.delete(repo.get(missedId).blockingGet()).blockingGet()
        assertEquals(listOf("300", "200"), repo.all.await { it.size == 2 }.map { it.number })
        // Deleting by type removes 200, leaving only 300.
        repo.delete(CallType.OUTGOING).blockingGet()
        assertEquals(1, repo.count.blockingGet())

        // The flowable is obtained while alice is the owner, yet it later reports bob's count, so
        // it follows owner changes.
        val unreadCount = repo.countOfUnreadMissedCalls
        settings.owner = "bob"
        assertEquals(listOf("400"), repo.unreadMissedCalls.await { true }.map { it.number })
        assertEquals(1, unreadCount.await { it == 1 })
        // deleteAll runs as bob and removes only bob's rows, so alice's 300 survives.
        repo.deleteAll().blockingGet()
        settings.owner = "alice"
        assertEquals(listOf("300"), repo.all.await { true }.map { it.number })
    }

    @Test
    fun onlyTheNewest200OfAnOwnerAreKept() {
        db.callLogDao().put(call("bob", CallType.INCOMING, 0, owner = "bob")).blockingGet()
        // 205 calls dated 1,000 to 205,000 ms.
        repo.put((1..205).map { call("$it", CallType.INCOMING, it * 1000L) }).blockingGet()
        // Dated 500, older than every other call, so it is trimmed away at once.
        repo.put(call("old", CallType.INCOMING, 500)).blockingGet()

        val kept = repo.all.await { true }
        assertEquals(200, kept.size)
        // The newest 200 are kept: 205 down to 6, so 1 to 5 and "old" are gone.
        assertEquals("205" to "6", kept.first().number to kept.last().number)
        assertEquals(1, db.callLogDao().getCount("bob").blockingGet())
    }

    @Test
    fun pushToTalkSessionsAreLoggedSeenAndTrimmedPerOwner() {
        val ptt = PttCallLogRepo(db, settings, owner)
        fun session(type: PttCallType, date: Long, who: String = "alice") =
            PttCallLogEntity(who, PttSessionType.ONE_TO_ONE, type, "sip:bob@x", "Bob", date)

        ptt.add(session(PttCallType.MISSED, 1)).blockingGet()
        // With these 200 incoming sessions, alice has 201 entries, and trimming drops the oldest,
        // the missed one at date 1.
        ptt.add((2..201L).map { session(PttCallType.INCOMING, it) }).blockingGet()
        ptt.add(session(PttCallType.MISSED, 202, who = "bob")).blockingGet()
        assertEquals(200, ptt.changes().await { true }.size)
        // No unseen missed log remains, because the only missed session was trimmed.
        assertEquals(0, ptt.countOfUnseenMissedLogs().await { true })

        // add returns the new row's id, compared at the end.
        val missed = ptt.add(session(PttCallType.MISSED, 300)).blockingGet()
        assertEquals(1, ptt.countOfUnseenMissedLogs().await { it == 1 })
        ptt.markAllAsSeen().blockingAwait()
        assertEquals(0, ptt.countOfUnseenMissedLogs().await { true })
        assertEquals(missed, ptt.getAllByType(PttCallType.MISSED).blockingGet().single().id)

        settings.owner = "bob"
        // Bob's missed session is still unseen, because markAllAsSeen ran while alice was the
        // owner.
        assertEquals(1, ptt.countOfUnseenMissedLogs().await { true })
    }
}
