/*
 * Immutable pair of a call-statistics title and its value.
 */
package com.lanvino.common.util

data class CallStatsItem(val title: String, val value: String)
