package com.lanvino.common.controller.contacts.local

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import java.util.Locale

/** Contacts sort by their shown name, and the word that sorts them (the first) is shown bold. */
class ContactNameFormatter {
    fun formatNameForSorting(contact: Contact): CharSequence = contact.displayName.lowercase(Locale.getDefault())

    fun formatNameForDisplayAndSignifySortOrder(contact: Contact): CharSequence {
        val name = contact.displayName
        val end = name.indexOf(' ').takeIf { it > 0 } ?: name.length
        return SpannableString(name).apply { setSpan(StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
}
