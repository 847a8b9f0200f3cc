package com.lanvino.common.controller.collaboration.rx.entities

/** What a VCCS account got for a conference: an SDK event or a value made from one. */
class EventHolder<out T>(val accountId: Int, val conferenceId: Int, val data: T) {
    operator fun component1() = accountId
    operator fun component2() = conferenceId
    operator fun component3() = data

    /** The same account and conference with other data. */
    fun <R> copy(data: R) = EventHolder(accountId, conferenceId, data)
}
