/*
 * Keeps the set of conversations where someone is composing and broadcasts each change. publish
 * updates the set before it emits, so isComposing agrees with the last event sent.
 */
package com.lanvino.common.controller.im

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/** Who is composing, by conversation: a subscriber gets those composing now, then each change. */
class IsComposingSource {
    data class Event(val conversationId: ConversationId, val isComposing: Boolean)

    private val composing = ConcurrentHashMap.newKeySet<ConversationId>()
    private val subject = PublishSubject.create<Event>().toSerialized()

    /**
     * The snapshot is deferred, so it is taken at each subscription and not when the property is
     * read; only conversations still composing are replayed.
     */
    val observable: Observable<Event>
        get() = subject.startWith(Observable.defer { Observable.fromIterable(composing.map { Event(it, true) }) })

    fun isComposing(conversationId: ConversationId) = conversationId in composing

    internal fun publish(conversationId: ConversationId, isComposing: Boolean) {
        if (isComposing) composing.add(conversationId) else composing.remove(conversationId)
        subject.onNext(Event(conversationId, isComposing))
    }
}
