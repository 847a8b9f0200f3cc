package com.lanvino.common.util.t9

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan

/** A row of the dialer's smart search: a contact number that the typed keys match, or the request for contacts access. */
sealed class T9ListItem {

    /** The part of [name] or [number] that the keys match is bold. */
    class Contact(val name: CharSequence, val number: CharSequence) : T9ListItem() {
        companion object {
            /**
             * The row for this contact number when [typed] matches it: the keys as typed appear in the number (its
             * other characters skipped), or the digits spell, on the phone pad's letters, the start of a word of the
             * name ("527" matches "Jane Clark"). Null when neither matches.
             */
            fun match(typed: String, name: String, number: String): Contact? {
                val inNumber = bold(number, typed, false) { c -> c.takeIf { it.isDigit() || it in "+*#" } }
                val inName = if (typed.all { it.isDigit() }) bold(name, typed, true, ::padKey) else null
                return if (inNumber == null && inName == null) null else Contact(inName ?: name, inNumber ?: number)
            }

            private const val LETTER_KEYS = "22233344455566677778889999"

            private fun padKey(c: Char): Char? = c.lowercaseChar().let {
                when (it) {
                    in '0'..'9' -> it
                    in 'a'..'z' -> LETTER_KEYS[it - 'a']
                    else -> null
                }
            }

            private fun bold(text: String, typed: String, wordStart: Boolean, key: (Char) -> Char?): CharSequence? {
                val positions = text.indices.filter { key(text[it]) != null }
                val keys = String(CharArray(positions.size) { key(text[positions[it]])!! })
                var at = keys.indexOf(typed)
                while (at >= 0) {
                    val first = positions[at]
                    if (!wordStart || first == 0 || !text[first - 1].isLetterOrDigit()) {
                        return SpannableString(text).apply {
                            setSpan(StyleSpan(Typeface.BOLD), first, positions[at + typed.length - 1] + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    at = keys.indexOf(typed, at + 1)
                }
                return null
            }
        }
    }

    /** Contacts cannot be read: the row asks for access. */
    object RequestPermission : T9ListItem()
}
