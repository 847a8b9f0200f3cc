package com.lanvino.common.observers

/** The SIP stack's state of a call, as the call data carries it. */
enum class ECallStates {
    STATE_CONFIRMED,
    STATE_DISCONNECTED
}
