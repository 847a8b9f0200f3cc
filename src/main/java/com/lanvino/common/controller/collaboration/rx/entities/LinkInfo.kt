package com.lanvino.common.controller.collaboration.rx.entities

import com.counterpath.sdk.SipVccsAccountApi

/** A conference join link and what the SDK read from it. */
class LinkInfo(val link: String, val crackResult: SipVccsAccountApi.CrackVCCSURLResult)
