package com.lanvino.common.sqlite

/** The most variables one SQLite statement may hold (SQLITE_MAX_VARIABLE_NUMBER before SQLite 3.32). */
const val SQLITE_MAX_VARIABLE_NUMBER = 999

/**
 * Runs [action] on consecutive chunks of [items], in order, each small enough to be bound as the variables of one
 * query (e.g. `DELETE ... WHERE id IN (:ids)`). No items, no call.
 */
fun <T> chunkForSqlQuery(items: List<T>, action: (List<T>) -> Unit) {
    items.chunked(SQLITE_MAX_VARIABLE_NUMBER).forEach(action)
}
