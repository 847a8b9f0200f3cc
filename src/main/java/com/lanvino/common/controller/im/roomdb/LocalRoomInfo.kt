package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid

/** A room as the server lists it (or as an invitation names it), before it is joined. */
data class LocalRoomInfo(
    val name: String,
    val topic: String,
    val jid: Jid,
    val password: String?,
    val publicRoom: Boolean,
    val creationTime: Long
)

/** The rooms the server listed last. */
class ServerRoomsRepo {
    @Volatile
    var rooms: List<LocalRoomInfo> = emptyList()
        internal set

    fun get(jid: Jid): LocalRoomInfo? = rooms.firstOrNull { it.jid == jid }
}
