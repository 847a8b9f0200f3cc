package com.lanvino.common.controller.notifications

/** What the app's notifications are about. */
class NotificationParams {
    /** The kinds of notification; the ordinal of MissedCall, Call and CallReminder is the id of their single notification. */
    enum class ENotificationType {
        MissedCall,
        Call,
        IncomingCall,
        IncomingCallSilent,
        IncomingCallWithoutHeadsUp,
        IncomingCallSilentWithoutHeadsUp,
        CallReminder,
    }
}
