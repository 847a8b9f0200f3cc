package com.lanvino.common.ui.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.TextView

/** Marks every occurrence of a search query (ignoring case) in a text view's text with [color]. */
class SearchQueryColorizer(private val color: Int) {
    fun colorize(view: TextView, query: String) {
        if (query.isEmpty()) return
        val text = SpannableString(view.text)
        var start = text.indexOf(query, ignoreCase = true)
        while (start >= 0) {
            text.setSpan(BackgroundColorSpan(color), start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(query, start + query.length, ignoreCase = true)
        }
        view.text = text
    }
}
