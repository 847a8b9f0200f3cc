package com.lanvino.common.pushtotalk.aina

/** A driver of the Aina push-to-talk accessory. */
interface IAinaPttVoiceResponder {
    /** The accessory's hardware buttons. */
    enum class Button { PTT1, PTT2, EMERGENCY, MULTI }
}
