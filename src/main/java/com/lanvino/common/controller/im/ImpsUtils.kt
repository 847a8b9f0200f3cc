package com.lanvino.common.controller.im

import java.util.Calendar

/** Helpers for addresses and message text. */
object ImpsUtils {
    /** Message text for the log: only its length, as the text is private. */
    @JvmStatic fun privateStringToLogFormat(text: String?): String = if (text == null) "null" else "<${text.length} chars>"

    /** The local midnight that starts the day of [time] (epoch ms). */
    @JvmStatic fun getLocalMidnightTime(time: Long): Long = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** "bob@example.com" is "bob". */
    @JvmStatic fun removeDomainFromAddress(address: String): String = address.substringBefore('@')

    /** "bob@example.com:5060" is "bob@example.com". */
    @JvmStatic fun removePortFromDomain(address: String): String =
        if ('@' in address) address.substringBefore('@') + "@" + address.substringAfter('@').substringBefore(':') else address.substringBefore(':')
}
