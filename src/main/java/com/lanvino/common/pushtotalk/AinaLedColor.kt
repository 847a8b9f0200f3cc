package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder.Led

/** The Aina LED for a session: off without one, red while the user talks, blue while a peer talks, else green. */
fun getAinaLedColor(session: PttSession): Led = when {
    session !is PttSession.Some -> Led.Off
    session.isLocalUserTalking() -> Led.Red
    session.isPttSessionActive() -> Led.Blue
    else -> Led.Green
}
