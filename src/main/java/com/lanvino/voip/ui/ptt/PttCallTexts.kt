package com.lanvino.voip.ui.ptt

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing
import com.lanvino.voip.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The PTT screen's title: the channel or the peer of the session. */
fun Flow<PttSession>.toMainText(): Flow<PttCallPresenter.MainTextDescriptor> = map {
    if (it is PttSession.Some) PttCallPresenter.MainTextDescriptor(true, it.sessionKind.userFriendlyString)
    else PttCallPresenter.MainTextDescriptor(false, "")
}

/** What the session is doing: who talks, or that it waits for the talk button. */
fun Flow<PttSession>.toSubText(presenter: PttCallPresenter): Flow<PttCallPresenter.SubTextDescriptor> = map { session ->
    val text = when {
        session !is PttSession.Some -> null
        session !is Ongoing -> presenter.getString(R.string.tPttPressToTalk)
        session.state == Ongoing.State.Talking && session.direction is Ongoing.Direction.Outgoing -> presenter.getString(R.string.tPttYouAreTalking)
        session.state == Ongoing.State.Talking ->
            presenter.getString(R.string.tPttIsTalking1, session.remoteIdentity?.resolvedNameForDisplay ?: session.sessionKind.userFriendlyString)
        session.state == Ongoing.State.Initiated -> presenter.getString(R.string.tPttConnecting)
        else -> presenter.getString(R.string.tPttPressToTalk)
    }
    PttCallPresenter.SubTextDescriptor(text != null, text.orEmpty())
}

/** The mute button shows whether PTT peers are heard. */
fun Flow<Boolean>.toMuteButtonDrawable(): Flow<Int> = map { if (it) R.drawable.ic_ptt_muted else R.drawable.ic_ptt_unmuted }
