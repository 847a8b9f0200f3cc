package com.lanvino.common.controller.accounts.core.registration.channels

/** The ways an account registers: with its SIP server, its XMPP server, or for push notifications. */
enum class ERegistrationChannel { Sip, Xmpp, PublicPush, LegacyPush }
