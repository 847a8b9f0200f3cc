package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * How a call ended up in the log. The order is fixed: BroadWorks deletes use the ordinal as the call status
 * (0 received, 1 placed, 2 and 5 missed).
 */
enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    /** A conference joined on a bridge. */
    CONFERENCE,
    /** A conference this user hosted. */
    CONFERENCE_HOSTED,
    /** A call that rang here and was answered on another device of the user. */
    COMPLETED_ELSEWHERE
}
