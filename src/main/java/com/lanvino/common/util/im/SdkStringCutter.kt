package com.lanvino.common.util.im

/** Cuts text for the SDK without splitting a character made of two chars (a surrogate pair). */
object SdkStringCutter {
    fun truncate(text: String, maxLength: Int): String {
        if (text.length <= maxLength) return text
        val end = if (maxLength > 0 && Character.isHighSurrogate(text[maxLength - 1])) maxLength - 1 else maxLength
        return text.substring(0, end)
    }
}
