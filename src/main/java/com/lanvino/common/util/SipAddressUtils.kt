package com.lanvino.common.util

object SipAddressUtils {
    /** The address without its "sip:" or "sips:" scheme: "sip:1001@example.com" -> "1001@example.com". */
    @JvmStatic fun unSipify(address: String): String = address.replaceFirst(Regex("^sips?:", RegexOption.IGNORE_CASE), "")

    /** The part before the "@": "1001@example.com" -> "1001". An address without domain is returned as it is. */
    @JvmStatic fun removeDomain(address: String): String = address.substringBefore('@')

    /** The user part of an address: "sip:1001@example.com" -> "1001". */
    @JvmStatic fun getUser(address: String): String = removeDomain(unSipify(address))
}
