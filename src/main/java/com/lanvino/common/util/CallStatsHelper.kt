/*
 * Parses a newline-separated stats string into title/value items, splitting each non-empty line on
 * tabs.
 */
package com.lanvino.common.util

import android.text.TextUtils

object CallStatsHelper {
    fun parseCallStatsItems(statsString: String?): List<CallStatsItem> {
        // Null or empty input returns an empty list, which guarantees the !! below holds.
        if (TextUtils.isEmpty(statsString)) {
            return emptyList()
        }
        val callStatsItems  = arrayListOf<CallStatsItem>()
        val lines = Regex("\\n").split(statsString!!)
        lines.forEach {
            if (it.isNotEmpty()) {
                val itemLines = Regex("\\t").split(it)
                callStatsItems.add(
                    CallStatsItem(
                        itemLines[0],
                        itemLines.drop(1).firstOrNull() ?: ""
                    )
                )
            }
        }
        return callStatsItems
    }
}
