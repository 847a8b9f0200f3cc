/*
 * Keeps a row of a text box and a clear button hidden until open() shows it. One TextWatcher turns
 * each user edit into a search: only while the bar is shown and not silenced, it cancels the
 * pending search and then posts it after the interval or runs it at once. setSearchString, close
 * and restoreState change the text with the silent flag set, so they never start a search. Each
 * event-handler callback is skipped while no handler is set.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.lanvino.common.R

/**
 * A search bar that stays hidden until opened: a text box and a clear button. While open, each change of the text
 * is searched for once typing pauses for the delayed-search interval (0: at once).
 */
class CustomSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface EventHandler {
        fun onOpened()
        fun searchFor(searchString: String)
        fun onClear()
        fun onClosed()
    }

    private val edit = EditText(context).apply { setSingleLine(); setHint(R.string.tSearch) }
    private val clear = ImageButton(context).apply { setImageResource(R.drawable.ic_remove) }
    private var eventHandler: EventHandler? = null
    private var delayMs = 0
    private var cleanOnClose = false
    private var silent = false
    /**
     * One shared instance, so removeCallbacks(search) cancels any pending search; it reads the
     * text when it runs, so a delayed search uses the latest text.
     */
    private val search = Runnable { eventHandler?.searchFor(searchString) }

    val searchString: String get() = edit.text.toString()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(edit, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(clear, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        visibility = GONE
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // silent is set only inside setSearchString, so text put in by code is not
                // searched, and a closed bar never searches.
                if (silent || !isOpen()) return
                // Cancelling first debounces typing: with a 300 ms interval, five quick keystrokes
                // give one search, 300 ms after the last.
                removeCallbacks(search)
                if (delayMs > 0) postDelayed(search, delayMs.toLong()) else search.run()
            }
        })
        clear.setOnClickListener {
            // The box is emptied silently, so onClear is the only notice; no searchFor("")
            // follows.
            setSearchString("")
            eventHandler?.onClear()
        }
    }

    private fun isOpen() = visibility == VISIBLE

    fun setEventHandler(handler: EventHandler) {
        eventHandler = handler
    }

    fun setDelayedSearchInterval(ms: Int) {
        delayMs = ms
    }

    /** Puts text in the box without searching for it. */
    fun setSearchString(text: String) {
        removeCallbacks(search)
        // setText calls afterTextChanged before it returns, so the flag must be set around it and
        // cleared afterwards.
        silent = true
        edit.setText(text)
        edit.setSelection(text.length)
        silent = false
    }

    /** Shows the bar; with [cleanSearchOnClose] its text is cleared when it is closed. */
    fun open(cleanSearchOnClose: Boolean) {
        cleanOnClose = cleanSearchOnClose
        // cleanOnClose is updated even when the bar is already open, but onOpened fires only when
        // the bar goes from hidden to shown.
        if (isOpen()) return
        visibility = VISIBLE
        edit.requestFocus()
        eventHandler?.onOpened()
    }

    fun close() {
        if (!isOpen()) return
        removeCallbacks(search)
        visibility = GONE
        // The text is cleared before onClosed, so the handler already sees the empty text.
        if (cleanOnClose) setSearchString("")
        eventHandler?.onClosed()
    }

    fun saveState() = Bundle().apply {
        putBoolean(KEY_OPEN, isOpen())
        putBoolean(KEY_CLEAN_ON_CLOSE, cleanOnClose)
        putString(KEY_TEXT, searchString)
    }

    /** Puts back what saveState kept, without telling the event handler. */
    fun restoreState(state: Bundle) {
        cleanOnClose = state.getBoolean(KEY_CLEAN_ON_CLOSE)
        setSearchString(state.getString(KEY_TEXT, ""))
        // Visibility is set directly rather than through open(), so neither onOpened nor focus
        // happens.
        visibility = if (state.getBoolean(KEY_OPEN)) VISIBLE else GONE
    }

    private companion object {
        const val KEY_OPEN = "open"
        const val KEY_CLEAN_ON_CLOSE = "cleanOnClose"
        const val KEY_TEXT = "text"
    }
}
