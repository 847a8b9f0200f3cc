/*
 * Checks that chunkForSqlQuery hands nothing to its callback for an empty list, and splits a long
 * id list into ordered chunks of at most 999.
 */
package com.lanvino.common.sqlite

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChunkForSqlQueryTest {
    @Test
    fun idsGoInOrderedChunksWithinTheVariableLimit() {
        val chunks = mutableListOf<List<Long>>()
        chunkForSqlQuery(emptyList<Long>()) { chunks.add(it) }
        assertEquals(0, chunks.size)

        val ids = (1L..2000L).toList()
        chunkForSqlQuery(ids) { chunks.add(it) }
        // 2000 ids split as 999 + 999 + 2; the empty call added nothing, so every size here comes
        // from this call.
        assertEquals(listOf(999, 999, 2), chunks.map { it.size })
        assertEquals(ids, chunks.flatten())
    }
}
