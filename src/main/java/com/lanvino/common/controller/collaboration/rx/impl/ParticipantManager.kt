package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus

/**
 * The participants of the conference the user is in, as the server last listed them: which of them is the user
 * ("self", the participant number the conference details give the user's account) and who presents the screen
 * share. updateParticipants tells what changed since the list before.
 */
object ParticipantManager {
    /** What a new participant list changed; participants are told apart by their numbers. */
    data class Diff(
        val isNewList: Boolean,
        val joined: List<ParticipantStatus>,
        val left: List<ParticipantStatus>,
        val updated: List<ParticipantStatus>,
        val isSelfChanged: Boolean,
        val hasSelfJustJoined: Boolean,
        val moderatorsChanged: Boolean,
        val isPresenterChanged: Boolean
    )

    /** Null until the first list. */
    @Volatile private var participants: List<ParticipantStatus>? = null
    @Volatile private var selfNumber = -1
    @Volatile private var presenterNumber = -1
    private var reportedPresenterNumber = -1

    /** Forgets the participants and the user's number, and with [includingPresenter] the presenter. */
    @Synchronized
    fun clear(includingPresenter: Boolean) {
        participants = null
        selfNumber = -1
        if (includingPresenter) {
            presenterNumber = -1
            reportedPresenterNumber = -1
        }
    }

    fun getSelf(): ParticipantStatus? = findById(selfNumber)

    fun isEmpty(): Boolean = participants.isNullOrEmpty()

    fun getHasModerators(): Boolean = participants.orEmpty().any { it.isModerator }

    fun isCurrentUserModerator(): Boolean = getSelf()?.isModerator == true

    fun findById(participantNumber: Int): ParticipantStatus? = participants.orEmpty().firstOrNull { it.participantNumber == participantNumber }

    fun setPresenter(participant: ParticipantStatus?) {
        presenterNumber = participant?.participantNumber ?: -1
    }

    /** Takes the server's new list ([statuses]; null keeps the list, to see a presenter change) and [details] for "self". */
    @Synchronized
    fun updateParticipants(statuses: List<ParticipantStatus>?, details: VccsConference.ConferenceDetails?): Diff {
        val before = participants
        val old = before.orEmpty()
        val oldSelf = getSelf()
        val hadModerators = getHasModerators()
        if (details != null) selfNumber = details.socketParticipantNumber
        if (statuses != null) participants = statuses.toList()
        val new = participants.orEmpty()
        val self = getSelf()
        val presenterChanged = presenterNumber != reportedPresenterNumber
        reportedPresenterNumber = presenterNumber
        return Diff(
            isNewList = before == null && statuses != null,
            joined = new.filter { n -> old.none { it.participantNumber == n.participantNumber } },
            left = old.filter { o -> new.none { it.participantNumber == o.participantNumber } },
            updated = new.filter { n -> old.any { it.participantNumber == n.participantNumber && state(it) != state(n) } },
            isSelfChanged = (oldSelf == null) != (self == null) || (self != null && state(oldSelf!!) != state(self)),
            hasSelfJustJoined = oldSelf == null && self != null,
            moderatorsChanged = hadModerators != getHasModerators(),
            isPresenterChanged = presenterChanged
        )
    }

    private fun state(p: ParticipantStatus) =
        listOf(p.callStatus, p.displayName, p.xmppUsername, p.isMuted, p.isModerator, p.hasVideoFloor, p.isRecording)
}
