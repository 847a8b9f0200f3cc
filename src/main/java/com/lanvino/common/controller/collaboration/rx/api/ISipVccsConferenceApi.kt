/*
 * Every call names the VCCS account it goes through, and each answer comes back in an EventHolder
 * tagged with that account and a conference id. The conference id type differs by call: invite and
 * config calls take an Int, while subscription info and in-conference commands take a Long, so
 * callers must convert.
 */
package com.lanvino.common.controller.collaboration.rx.api

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The SDK's conference API as Rx sources, for one VCCS account each: requests answer with the server's event,
 * commands complete once applied; a refusal is a CollabConferenceFailure with the server's reason.
 */
interface ISipVccsConferenceApi {
    /**
     * The Pair holds the account id and the request, as createSubscriptionRequest in
     * ConferenceEntityManagerImpl builds them.
     */
    fun subscribe(request: Pair<Int, VccsConference.SubscribeRequest>): Single<EventHolder<VccsConference.SubscribeEvent>>
    /**
     * The guest flag has to match how the account logged in, either as a user or as a guest.
     */
    fun getXmppAccountInfo(account: Int, conference: Long, guest: Boolean): Single<EventHolder<VccsConference.XMPPAccountInfoEvent>>
    /**
     * The subscription code is the one read from a join link, namely the outSubscriptionCode of
     * the parse result.
     */
    fun getConferenceConnectionInfo(account: Int, subscriptionCode: String): Single<EventHolder<VccsConference.ConferenceConnectionInfoEvent>>
    fun getConferenceList(account: Int): Single<EventHolder<List<VccsConference.ConferenceDetails>>>
    fun getConferenceInvite(account: Int, conference: Int): Single<EventHolder<VccsConference.ConferenceInviteEvent>>
    fun getConferenceConfig(account: Int, conference: Int): Single<EventHolder<VccsConference.ConferenceConfigEvent>>
    /**
     * The flags choose which values are applied. ConferenceConfig.convertToRequest supplies flags
     * that set the Dropbox token, auto-recording and participant PIN together.
     */
    fun setConferenceConfig(account: Int, conference: Int, values: VccsConference.ConferenceConfigEvent, flags: Int): Completable
    /**
     * Unlike the other commands, this answers with the server's event, so the caller can see the
     * presenter the server settled on.
     */
    fun setScreenSharePresenter(account: Int, conference: Long, participant: Int): Single<EventHolder<VccsConference.OnSetScreenSharePresenter>>
    /**
     * Calls from here down are commands: they answer with no data, only completion or a refusal.
     */
    fun muteParticipant(account: Int, conference: Long, participant: Int, mute: Boolean): Completable
    fun setMuteOthers(account: Int, conference: Long, mute: Boolean): Completable
    fun setMuteLock(account: Int, conference: Long, lock: Boolean): Completable
    fun setChimeStatus(account: Int, conference: Long, on: Boolean): Completable
    fun setVideoResolution(account: Int, conference: Long, resolution: Int): Completable
    fun setVideoLayout(account: Int, conference: Long, layout: VccsConference.VideoLayout): Completable
    fun setNetworkRecording(account: Int, conference: Long, on: Boolean): Completable
    fun setParticipantRecording(account: Int, conference: Long, participant: Int, on: Boolean): Completable
    fun setParticipantsLock(account: Int, conference: Long, lock: Boolean): Completable
    fun setVideoFloorParticipant(account: Int, conference: Long, participant: Int): Completable
    fun kickParticipant(account: Int, conference: Long, participant: Int): Completable
}
