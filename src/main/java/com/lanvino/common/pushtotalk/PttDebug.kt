/*
 * Keeps the latest of four debug values and republishes the whole debug text as a state flow
 * whenever one of them is set. Each setter goes through update(), which changes one field under
 * the object's lock and rebuilds the text from all four. Concurrent setters therefore never
 * publish a text built from half-applied changes.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** The text of the PTT debug screen: the Aina driver, its state and buttons, and the PTT endpoints last queried. */
class PttDebug {
    private var ainaDriver = ""
    private var ainaState = ""
    private var ainaButtons = emptySet<IAinaPttVoiceResponder.Button>()
    private var endpoints = emptyList<String>()
    private val text = MutableStateFlow("")

    val debugTextStateFlow: Flow<String>
        get() = text

    fun setAinaDriver(driver: String) = update { ainaDriver = driver }

    fun setAinaState(state: String) = update { ainaState = state }

    fun setAinaButtons(buttons: Set<IAinaPttVoiceResponder.Button>) = update { ainaButtons = buttons }

    fun setEndpoints(list: List<String>) = update { endpoints = list }

    /**
     * MutableStateFlow drops a value equal to its current one, so a setter that changes nothing
     * emits nothing.
     */
    private fun update(change: () -> Unit) = synchronized(this) {
        change()
        text.value = "Aina driver: $ainaDriver\nAina state: $ainaState\nAina buttons: ${ainaButtons.joinToString()}\n" +
            "Endpoints: ${endpoints.joinToString()}"
    }
}
