package com.lanvino.common.uireusable.dataprovider

import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

/**
 * Filters a list by a search query: a text matches when each word of the query starts one of its words (any case),
 * e.g. "jo sm" matches "John Smith". [highlightColor] is the colour the list marks matches in.
 */
class QueryFilter(val highlightColor: StateFlow<Int>) {

    class QueryTokens(val tokens: List<String>)

    fun isMatch(text: CharSequence?, queryTokens: QueryTokens): Boolean {
        val words = words(text?.toString() ?: "")
        return queryTokens.tokens.all { token -> words.any { it.startsWith(token) } }
    }

    companion object {
        fun getQueryTokens(query: String) = QueryTokens(words(query))

        private fun words(text: String) = text.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
    }
}
