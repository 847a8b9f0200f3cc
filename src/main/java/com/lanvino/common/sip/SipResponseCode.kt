package com.lanvino.common.sip

/** A SIP response status code, e.g. 404. */
data class SipResponseCode(val code: Int)
