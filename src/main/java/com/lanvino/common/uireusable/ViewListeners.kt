package com.lanvino.common.uireusable

import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.util.Log

/** [action] gets the whole text after each change. */
fun EditText.afterChange(action: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s.toString())
    })
}

/** A click handler that throws is logged, and the click counts as not handled. */
fun PopupMenu.onMenuItemClickWithCatch(action: (MenuItem) -> Boolean) = setOnMenuItemClickListener { item ->
    try {
        action(item)
    } catch (e: Exception) {
        Log.fail("PopupMenu", "menu item ${item.title}", e)
        false
    }
}
