package com.lanvino.common.sip

/** A SIP response's status code, e.g. 404 or 503. */
data class SipResponseCode(val code: Int)
