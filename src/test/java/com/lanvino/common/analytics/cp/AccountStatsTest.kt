/*
 * Tests the account-stats DAO on an in-memory Room database. Rows are keyed by a user and an
 * account string, and the test covers insert, update by id, lookup by the pair or by user alone,
 * and deletion per user.
 */
package com.lanvino.common.analytics.cp

import androidx.room.Room
import com.lanvino.common.analytics.cp.db.AccountStats
import com.lanvino.common.analytics.cp.db.CpAnalyticsDatabase
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStatsTest {
    @Test
    fun statsAreKeptPerUserAndAccount() {
        // In memory, with main-thread queries allowed, because the test runs on one thread.
        val dao = Room.inMemoryDatabaseBuilder(BriaGraph.application, CpAnalyticsDatabase::class.java).allowMainThreadQueries().build().accountStatsDao()
        // insert returns the new row's id, which the update below targets.
        val id = dao.insert(AccountStats(0, "ann", "sip:ann@a.example", 1, 0, 0))
        dao.insert(AccountStats(0, "ann", "xmpp:ann@a.example", 0, 2, 3))
        // Same account string, different user, so the per-user queries must keep the two apart.
        dao.insert(AccountStats(0, "bob", "sip:ann@a.example", 4, 0, 0))
        dao.update(AccountStats(id, "ann", "sip:ann@a.example", 2, 5, 0))

        assertEquals(AccountStats(id, "ann", "sip:ann@a.example", 2, 5, 0), dao.get("ann", "sip:ann@a.example"))
        assertEquals(2, dao.get("ann").size)
        assertNull(dao.get("ann", "sip:bob@a.example"))
        dao.deleteForUser("ann")
        assertEquals(emptyList<AccountStats>(), dao.get("ann"))
        // Deleting one user's rows leaves the other user's row in place.
        assertEquals(1, dao.get("bob").size)
    }
}
