package com.lanvino.common.util.im

import android.content.Context

/** The parties of a conversation, by buddy key, each once, in order. The stored form joins the keys with ','. */
class ParticipantsSet(keys: Collection<String>) : Iterable<Participant> {
    constructor(participants: String?) : this(participants?.split(',').orEmpty())
    constructor() : this(emptyList<String>())

    val list: List<Participant> = keys.filter { it.isNotBlank() }.distinct().map { Participant(it) }

    val size: Int get() = list.size

    fun isNotEmpty() = list.isNotEmpty()

    override fun iterator() = list.iterator()

    val firstParticipantKey: String? get() = list.firstOrNull()?.key

    val setOfBuddyKeys: Set<String> get() = list.mapTo(LinkedHashSet()) { it.key }

    fun containtsBuddyKey(key: String) = list.any { it.key == key }

    /** The names, for a title. */
    val participantsString: String get() = list.joinToString(", ") { it.name }

    /** Without the parties that are the local account itself. */
    fun removeSelf() = ParticipantsSet(list.filter { !it.remoteAddress.equals(it.account, ignoreCase = true) }.map { it.key })

    companion object {
        /** The first three names, and how many more there are: "ann, bob, cy +2". */
        fun getShortParticipantList(context: Context, names: List<String>): String =
            names.take(3).joinToString(", ") + if (names.size > 3) " +${names.size - 3}" else ""
    }
}
