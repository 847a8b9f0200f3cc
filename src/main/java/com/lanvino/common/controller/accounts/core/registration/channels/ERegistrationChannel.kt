package com.lanvino.common.controller.accounts.core.registration.channels

/** The ways an account registers: with its SIP server, or for push notifications. */
enum class ERegistrationChannel { Sip, PublicPush, LegacyPush }
