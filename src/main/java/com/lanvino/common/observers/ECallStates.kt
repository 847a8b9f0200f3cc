package com.lanvino.common.observers

/** The SIP stack's state of a call, as the call data carries it. */
enum class ECallStates {
    /** Outgoing, sent. */
    STATE_CALLING,
    /** Outgoing, the other side rings. */
    STATE_EARLY,
    /** Incoming, ringing here. */
    STATE_INCOMING,
    STATE_CONFIRMED,
    STATE_DISCONNECTED
}
