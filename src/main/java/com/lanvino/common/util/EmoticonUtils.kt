/*
 * Replaces text emoticons with emoji when they stand alone as whitespace-separated words, looking
 * each word up in a fixed map.
 */
package com.lanvino.common.util

object EmoticonUtils {
    private val emoticons = mapOf(
        ":)" to "\uD83D\uDE42", ":-)" to "\uD83D\uDE42", ":(" to "\uD83D\uDE41", ":-(" to "\uD83D\uDE41",
        ";)" to "\uD83D\uDE09", ";-)" to "\uD83D\uDE09", ":D" to "\uD83D\uDE03", ":-D" to "\uD83D\uDE03",
        ":P" to "\uD83D\uDE1B", ":-P" to "\uD83D\uDE1B", ":O" to "\uD83D\uDE2E", ":-O" to "\uD83D\uDE2E",
        "<3" to "\u2764\uFE0F"
    )
    /**
     * Whole runs of non-space characters are matched, so ":)," or "x:)" is left alone because the
     * full run is not a key.
     */
    private val standalone = Regex("(?<=^|\\s)(\\S+)(?=\\s|$)")

    /** Text emoticons that stand alone as words (":)" but not "http://x:)") become emoji. */
    @JvmStatic fun injectEmoticons(text: String): String = standalone.replace(text) { emoticons[it.value] ?: it.value }
}
