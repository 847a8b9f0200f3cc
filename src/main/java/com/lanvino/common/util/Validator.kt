package com.lanvino.common.util

object Validator {
    private val phoneNumber = Regex("\\+?[0-9*#,()\\-. ]*[0-9][0-9*#,()\\-. ]*")
    private val sipUserName = Regex("[A-Za-z0-9\\-_.!~*'()&=+$,;?/%]+")

    /** Digits only, at least one. */
    @JvmStatic fun isNumeric(text: String): Boolean = text.isNotEmpty() && text.all { it in '0'..'9' }

    /**
     * Digits with an optional leading "+", written with spaces, "-", ".", "(" and ")" as people do, and "*", "#" and
     * "," (pause) as dialled: "+1 (604) 555-0100,,1234#".
     */
    @JvmStatic fun isValidPhoneNumber(text: String): Boolean = phoneNumber.matches(text)

    /** Only characters a SIP URI allows in its user part (RFC 3261), at least one. */
    @JvmStatic fun isValidUserName(text: String): Boolean = sipUserName.matches(text)

    /**
     * An address that hides its caller: user "anonymous" or domain "anonymous.invalid" (RFC 3323), with or without
     * the sip: scheme, e.g. "sip:anonymous@anonymous.invalid". A bare "anonymous" has no domain and is no address.
     */
    @JvmStatic fun isAnonymousAddress(address: String): Boolean {
        val plain = SipAddressUtils.unSipify(address)
        return plain.contains('@') &&
            (SipAddressUtils.removeDomain(plain).equals("anonymous", ignoreCase = true) ||
                plain.substringAfter('@').equals("anonymous.invalid", ignoreCase = true))
    }
}
