/*
 * Checks how parseCallStatsItems turns tab-separated lines into title and value items.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallStatsHelperTest {
    @Test
    fun statsTextBecomesTitleAndValueRows() {
        // A third field is dropped, the blank line gives no item, and a title on its own gets an
        // empty value.
        val items = CallStatsHelper.parseCallStatsItems("Jitter\t5ms\tx\n\nCodec\n")
        assertEquals(listOf(CallStatsItem("Jitter", "5ms"), CallStatsItem("Codec", "")), items)
        assertEquals(emptyList<CallStatsItem>(), CallStatsHelper.parseCallStatsItems(null))
    }
}
