/*
 * Wraps the SDK's conference API in RxJava types. The queries and the presenter setter go through
 * request, which attaches a Waiter to the account, sends, and turns the first matching event into
 * an EventHolder, or a refusal into a CollabConferenceFailure. The other setters go through
 * command, which turns the SDK's Boolean result into a Completable. Each request's lambda decides
 * which events answer it: events of its type, and for some queries also their own failure event
 * type. A Waiter stays attached only while its Single is running.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The SDK's conference API. A request listens to the account's events and answers (on the SDK's thread) with the
 * first that answers it, or fails with the reason of the server's refusal. A command is sent when subscribed (so
 * commands keep their order); its answer comes later, on the io scheduler: done, or failed when the server refused
 * it (the reason comes to the account's handlers).
 */
class SipVccsConferenceApiImpl(api: SipVccsConferenceApi?) : ISipVccsConferenceApi {
    private val api = api!!

    /**
     * The holder's conference value comes from the event's own handle, not from the request.
     */
    override fun subscribe(request: Pair<Int, VccsConference.SubscribeRequest>) =
        request<VccsConference.SubscribeEvent>(request.first, "subscribe", { api.subscribe(request.first, request.second) }) {
            (it as? VccsConference.SubscribeEvent)?.let { e -> EventHolder(request.first, e.vccsConferenceHandle, e) }
        }

    /**
     * Like subscribe and the connection and invite queries, this takes the first event of its type
     * on the account; the lambda checks only the type, not the conference.
     */
    override fun getXmppAccountInfo(account: Int, conference: Long, guest: Boolean) =
        request<VccsConference.XMPPAccountInfoEvent>(account, "xmppAccountInfo", { api.queryXMPPAccountInfo(account, conference, guest) }) {
            (it as? VccsConference.XMPPAccountInfoEvent)?.let { e -> EventHolder(account, conference.toInt(), e) }
        }

    override fun getConferenceConnectionInfo(account: Int, subscriptionCode: String) =
        request<VccsConference.ConferenceConnectionInfoEvent>(account, "connectionInfo", { api.queryConferenceConnectionInfo(account, subscriptionCode) }) {
            (it as? VccsConference.ConferenceConnectionInfoEvent)?.let { e -> EventHolder(account, -1, e) }
        }

    /**
     * Passes "" as the name, so an OnRequestFailure only ends it if that event's request is empty.
     * A refusal comes through OnQueryConferenceListFailure, whose reason becomes the error. The
     * answer is the details of each change in the update, in order.
     */
    override fun getConferenceList(account: Int) =
        request<List<VccsConference.ConferenceDetails>>(account, "", { api.QueryConferenceList(account) }) {
            when (it) {
                is VccsConference.OnConferenceListUpdated ->
                    EventHolder(account, -1, it.conferenceListUpdatedEvent.conferenceListChange.map { c -> c.conferenceDetails })
                is VccsConference.OnQueryConferenceListFailure -> it.onQueryConferenceListFailureReason
                else -> null
            }
        }

    override fun getConferenceInvite(account: Int, conference: Int) =
        request<VccsConference.ConferenceInviteEvent>(account, "invite", { api.queryConferenceInvite(account, conference.toLong()) }) {
            (it as? VccsConference.ConferenceInviteEvent)?.let { e -> EventHolder(account, conference, e) }
        }

    /**
     * As with the list query, a refusal comes through this query's own failure event.
     */
    override fun getConferenceConfig(account: Int, conference: Int) =
        request<VccsConference.ConferenceConfigEvent>(account, "", { api.queryConferenceConfig(account, conference.toLong()) }) {
            when (it) {
                is VccsConference.OnQueryConferenceConfig -> EventHolder(account, conference, it.conferenceConfigEvent)
                is VccsConference.OnQueryConferenceConfigFailure -> it.onQueryConferenceConfigFailureReason
                else -> null
            }
        }

    /**
     * A refusal comes through OnScreenShareCommandFailure; the answer is the success event itself.
     */
    override fun setScreenSharePresenter(account: Int, conference: Long, participant: Int) =
        request<VccsConference.OnSetScreenSharePresenter>(account, "", { api.setScreenSharePresenter(account, conference, participant) }) {
            when (it) {
                is VccsConference.OnSetScreenSharePresenter -> EventHolder(account, conference.toInt(), it)
                is VccsConference.OnScreenShareCommandFailure -> it.vccsConferenceParticipantFailureReason
                else -> null
            }
        }

    override fun setConferenceConfig(account: Int, conference: Int, values: VccsConference.ConferenceConfigEvent, flags: Int) =
        command { api.setConferenceConfig(account, conference.toLong(), values, flags) }

    override fun muteParticipant(account: Int, conference: Long, participant: Int, mute: Boolean) =
        command { api.muteParticipant(account, conference, participant, mute) }

    override fun setMuteOthers(account: Int, conference: Long, mute: Boolean) = command { api.setMuteOthers(account, conference, mute) }

    override fun setMuteLock(account: Int, conference: Long, lock: Boolean) = command { api.setMuteLock(account, conference, lock) }

    override fun setChimeStatus(account: Int, conference: Long, on: Boolean) = command { api.setChimeStatus(account, conference, on) }

    override fun setVideoResolution(account: Int, conference: Long, resolution: Int) =
        command { api.setVideoResolution(account, conference, resolution) }

    override fun setVideoLayout(account: Int, conference: Long, layout: VccsConference.VideoLayout) =
        command { api.setVideoLayout(account, conference, layout) }

    override fun setNetworkRecording(account: Int, conference: Long, on: Boolean) = command { api.setNetworkRecording(account, conference, on) }

    override fun setParticipantRecording(account: Int, conference: Long, participant: Int, on: Boolean) =
        command { api.setParticipantRecording(account, conference, participant, on) }

    override fun setParticipantsLock(account: Int, conference: Long, lock: Boolean) = command { api.setParticipantsLock(account, conference, lock) }

    override fun setVideoFloorParticipant(account: Int, conference: Long, participant: Int) =
        command { api.setVideoFloorParticipant(account, conference, participant) }

    override fun kickParticipant(account: Int, conference: Long, participant: Int) =
        command { api.kickParticipant(account, conference, participant) }

    /**
     * send runs on the subscribing thread at subscribe time, and a false result fails with
     * "REFUSED". observeOn moves only the completion or error onto an io thread. Nothing is sent
     * until subscribe, and each new subscription sends again.
     */
    private fun command(send: () -> Boolean): Completable =
        Completable.fromAction { if (!send()) throw CollabConferenceFailure("REFUSED") }.observeOn(Schedulers.io())

    /**
     * Sends a request of [account] and waits for [answer] to make its answer from one of the account's events, or the
     * reason of a refusal (a String); a failed request named [name] is refused too.
     */
    private fun <T> request(account: Int, name: String, send: () -> Unit, answer: (Any) -> Any?): Single<EventHolder<T>> =
        Single.create { emitter ->
            val handler = Waiter { event ->
                val result = if (event is VccsConference.OnRequestFailure) event.reason.takeIf { event.request == name } else answer(event)
                // An event that is neither an answer nor this request's refusal gives null. The
                // Single then keeps waiting.
                @Suppress("UNCHECKED_CAST")
                when (result) {
                    // Example: while getXmppAccountInfo waits, an OnRequestFailure for "subscribe"
                    // gives null, because its request differs from "xmppAccountInfo". A refusal
                    // uses tryOnError, so one that arrives after the Single has ended is dropped
                    // instead of reaching RxJava's global error handler. A late answer's onSuccess
                    // is ignored in the same way.
                    null -> Unit
                    is String -> emitter.tryOnError(CollabConferenceFailure(result))
                    else -> emitter.onSuccess(result as EventHolder<T>)
                }
            }
            // Added before send, so an answer that comes back at once is still seen.
            api.addHandler(account, handler)
            // Set before send, so the handler is removed if send throws (Single.create turns that
            // into an error). It is also removed after the first result and on dispose.
            emitter.setCancellable { api.removeHandler(account, handler) }
            send()
        }

    /** Hands the events that answer requests to [offer]. */
    private class Waiter(private val offer: (Any) -> Unit) : SipVccsConferenceHandler {
        /**
         * Each callback passes its event on and returns 0 to the SDK.
         */
        private fun take(event: Any): Int = 0.also { offer(event) }
        override fun onConferenceListUpdated(api: SipVccsConferenceApi, event: VccsConference.OnConferenceListUpdated) = take(event)
        override fun onQueryConferenceListFailure(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceListFailure) = take(event)
        override fun onConferenceConnectionInfo(api: SipVccsConferenceApi, event: VccsConference.ConferenceConnectionInfoEvent) = take(event)
        override fun onSubscribe(api: SipVccsConferenceApi, event: VccsConference.SubscribeEvent) = take(event)
        override fun onXMPPAccountInfo(api: SipVccsConferenceApi, event: VccsConference.XMPPAccountInfoEvent) = take(event)
        override fun onConferenceInvite(api: SipVccsConferenceApi, event: VccsConference.ConferenceInviteEvent) = take(event)
        override fun onRequestFailure(api: SipVccsConferenceApi, event: VccsConference.OnRequestFailure) = take(event)
        override fun onQueryConferenceConfig(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceConfig) = take(event)
        override fun onQueryConferenceConfigFailure(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceConfigFailure) = take(event)
        override fun onSetScreenSharePresenter(api: SipVccsConferenceApi, event: VccsConference.OnSetScreenSharePresenter) = take(event)
        override fun onScreenShareCommandFailure(api: SipVccsConferenceApi, event: VccsConference.OnScreenShareCommandFailure) = take(event)
    }
}
