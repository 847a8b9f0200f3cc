// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.SipVccsAccountHandler
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Conference server (VCCS) accounts. Servers live in the phone, one per WebSocket host (wss://host/...). A user
 * registering on a server for the first time gets a conference of its own there, which it hosts (moderates). Join
 * links have the form https://host/join/<subscription code>.
 */
class SipVccsAccountApi internal constructor(private val phone: SipPhone) {
    class Settings(
        var webSocketURL: String = "",
        var userName: String = "",
        var password: String = "",
        var displayName: String = ""
    )

    class CrackVCCSURLResult(val outWebSocketURL: String, val outSubscriptionCode: String)

    data class StateChangedEvent(val vccsAccountHandle: Int, val newState: Int, val oldState: Int, val reason: Int)

    internal class Account(val handle: Int) {
        var settings = Settings()
        var state = STATE_UNREGISTERED
        var server: Server? = null
        val user get() = settings.userName
    }

    internal class Server(val host: String) {
        val conferences = ArrayList<Conference>()
        var nextId = 1L
    }

    private val handlers = CopyOnWriteArrayList<SipVccsAccountHandler>()
    internal val accounts = HashMap<Int, Account>()
    private val servers = HashMap<String, Server>()

    fun addHandler(handler: SipVccsAccountHandler) { handlers.add(handler) }
    fun removeHandler(handler: SipVccsAccountHandler) { handlers.remove(handler) }

    /** A new account's handle. */
    fun create(): Int = synchronized(phone.lock) { phone.newHandle().also { accounts[it] = Account(it) } }

    /** Takes effect on the next enable. */
    fun configure(accountHandle: Int, settings: Settings): Boolean = synchronized(phone.lock) {
        val account = accounts[accountHandle] ?: return false
        account.settings = Settings(settings.webSocketURL, settings.userName, settings.password, settings.displayName)
        true
    }

    /** Registering, then registered, or failure (reason 400) when the WebSocket URL names no host. */
    fun enable(accountHandle: Int): Boolean = synchronized(phone.lock) {
        val account = accounts[accountHandle] ?: return false
        if (account.state == STATE_REGISTERED) return false
        change(account, STATE_REGISTERING, 0)
        val host = runCatching { URI(account.settings.webSocketURL).host }.getOrNull()
        if (host.isNullOrEmpty()) {
            change(account, STATE_FAILURE, 400)
            return true
        }
        val server = servers.getOrPut(host.lowercase()) { Server(host.lowercase()) }
        account.server = server
        if (account.user.isNotEmpty() && server.conferences.none { it.owner == account.user }) {
            server.conferences.add(Conference(phone, server, server.nextId++, account.user))
        }
        change(account, STATE_REGISTERED, 0)
        true
    }

    /** Unregistering (leaving its conferences), then unregistered; a failed account goes back to unregistered. */
    fun disable(accountHandle: Int): Boolean = unregister(accountHandle, 0)

    fun destroy(accountHandle: Int): Boolean = synchronized(phone.lock) {
        unregister(accountHandle, 0)
        accounts.remove(accountHandle) != null
    }

    /** The server and subscription code of a join link; null when [url] is not one. */
    fun crackVCCSURL(url: String): CrackVCCSURLResult? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val parts = uri.path.orEmpty().trim('/').split('/')
        if (uri.scheme !in setOf("http", "https") || uri.host == null || parts.size != 2 || parts[0] != "join") return null
        return CrackVCCSURLResult("wss://${uri.host}/vccs", parts[1])
    }

    internal fun unregister(accountHandle: Int, reason: Int): Boolean = synchronized(phone.lock) {
        val account = accounts[accountHandle] ?: return false
        if (account.state == STATE_FAILURE) change(account, STATE_UNREGISTERED, reason)
        if (account.state != STATE_REGISTERED) return false
        change(account, STATE_UNREGISTERING, reason)
        account.server?.conferences?.forEach { it.leave(accountHandle) }
        change(account, STATE_UNREGISTERED, reason)
        true
    }

    private fun change(account: Account, state: Int, reason: Int) {
        val event = StateChangedEvent(account.handle, state, account.state, reason)
        account.state = state
        phone.post { handlers.forEach { it.onAccountStateChanged(this, event) } }
    }

    companion object {
        const val STATE_UNREGISTERED = 0
        const val STATE_REGISTERING = 1
        const val STATE_REGISTERED = 2
        const val STATE_UNREGISTERING = 3
        const val STATE_FAILURE = 4
        /** The reason of the unregistration of a participant the host removed. */
        const val REASON_KICKED = 4104

        @JvmStatic fun get(phone: SipPhone): SipVccsAccountApi = phone.vccsAccountApi
    }
}

/** A conference and its bridge (conf<id>@host), which answers the calls of subscribed participants' SIP accounts. */
internal class Conference(val phone: SipPhone, val server: SipVccsAccountApi.Server, val id: Long, val owner: String) : CallService {
    class Participant(val account: Int, val status: ParticipantStatus, val sipAddress: String, val xmppPassword: String) {
        var call: SipConversation? = null
    }

    val bridge = "conf$id@${server.host}"
    val code: String = UUID.randomUUID().toString().substring(0, 8)
    val participants = ArrayList<Participant>()
    var nextNumber = 1
    var locked = false
    var othersMuted = false
    var muteLocked = false
    var chime = true
    var layout = 0
    var resolution = 0
    var recording = false
    val config = VccsConference.ConferenceConfigEvent()
    val share = VccsConference.ScreenShareConfigEvent()

    init { phone.services[bridge] = this }

    val inCall get() = participants.filter { it.call != null }

    fun isOwner(account: Int) = phone.vccsAccountApi.accounts[account]?.user == owner

    fun details(account: Int) = VccsConference.ConferenceDetails().also { d ->
        d.id = id
        d.bridgeNumber = bridge
        d.currentVideoLayout = layout
        d.videoResolution = resolution
        d.participantLocked = locked
        d.entryTone = chime
        d.exitTone = chime
        d.hosted = true
        d.hostInConference = inCall.any { isOwner(it.account) }
        d.isRecording = recording
        d.socketModerator = isOwner(account)
        d.isConferenceLive = inCall.isNotEmpty()
        d.socketParticipantNumber = participants.firstOrNull { it.account == account }?.status?.participantNumber ?: -1
    }

    override fun incoming(call: SipConversation): Boolean {
        val p = participants.firstOrNull { it.call == null && it.sipAddress.equals(call.account.address, true) } ?: return false
        p.call = call
        p.status.callStatus = ParticipantStatus.CALL_STATUS_CONNECTED
        p.status.isMuted = othersMuted && !p.status.isModerator
        phone.vccsConferenceApi.participantsChanged(this)
        phone.vccsConferenceApi.detailsChanged(this)
        return true
    }

    override fun ended(call: SipConversation) {
        val p = participants.firstOrNull { it.call === call } ?: return
        p.call = null
        p.status.callStatus = ParticipantStatus.CALL_STATUS_NONE
        phone.vccsConferenceApi.participantsChanged(this)
        phone.vccsConferenceApi.detailsChanged(this)
    }

    /** The account's participant leaves: its bridge call ends and it is no longer subscribed. */
    fun leave(account: Int): Boolean {
        val p = participants.firstOrNull { it.account == account } ?: return false
        participants.remove(p)
        if (share.vccsConferenceParticipantHandle == p.status.participantNumber) share.screenShareActive = false
        phone.vccsConferenceApi.participantsChanged(this)
        p.call?.let {
            p.call = null
            it.endByRemote(200)
            phone.vccsConferenceApi.detailsChanged(this)
        }
        return true
    }
}

/**
 * Conferences of the phone's VCCS servers, per VCCS account: requests answer through the handlers added for that
 * account, changes of a conference reach every account subscribed to it. Commands return true once applied (their
 * change events follow) and false with a failure event: the account is not registered or subscribed ("NOT_SUBSCRIBED"),
 * is not the host of the conference ("NOT_MODERATOR"), or names no participant ("PARTICIPANT_NOT_FOUND").
 */
class SipVccsConferenceApi internal constructor(private val phone: SipPhone) {
    private val handlers = HashMap<Int, CopyOnWriteArrayList<SipVccsConferenceHandler>>()
    private val accountApi get() = phone.vccsAccountApi

    fun addHandler(accountHandle: Int, handler: SipVccsConferenceHandler) = synchronized(phone.lock) {
        handlers.getOrPut(accountHandle) { CopyOnWriteArrayList() }.add(handler)
    }

    fun removeHandler(accountHandle: Int, handler: SipVccsConferenceHandler) = synchronized(phone.lock) {
        handlers[accountHandle]?.remove(handler)
    }

    fun removeAllHandlers(accountHandle: Int) = synchronized(phone.lock) { handlers.remove(accountHandle) }

    /** The conferences the account hosts or is subscribed to, in one list update. */
    fun QueryConferenceList(accountHandle: Int) = synchronized(phone.lock) {
        val server = registered(accountHandle)
        if (server == null) {
            val failure = VccsConference.OnQueryConferenceListFailure()
            failure.vccsAccountHandle = accountHandle
            failure.onQueryConferenceListFailureReason = "NOT_REGISTERED"
            emit(accountHandle) { api, h -> h.onQueryConferenceListFailure(api, failure) }
        } else {
            sendList(accountHandle, server.conferences.filter { c -> c.isOwner(accountHandle) || c.participants.any { it.account == accountHandle } })
        }
    }

    /** The bridge of the conference with that subscription code, and whether joining it takes a PIN. */
    fun queryConferenceConnectionInfo(accountHandle: Int, subscriptionCode: String) = synchronized(phone.lock) {
        val conference = registered(accountHandle)?.conferences?.firstOrNull { it.code == subscriptionCode }
        if (conference == null) return@synchronized requestFailure(accountHandle, "connectionInfo", "CONFERENCE_NOT_FOUND")
        val event = VccsConference.ConferenceConnectionInfoEvent()
        event.vccsAccountHandle = accountHandle
        event.subscriptionCode = subscriptionCode
        event.bridge = conference.bridge
        event.pinRequired = conference.config.participantPin.isNotEmpty()
        emit(accountHandle) { api, h -> h.onConferenceConnectionInfo(api, event) }
    }

    /**
     * Joins the conference of the request's subscription code (or, without one, of its bridge). Fails with
     * CONFERENCE_NOT_FOUND, CONFERENCE_LOCKED or PIN_REQUIRED (the host needs neither). The answer carries the SIP
     * account that is to dial the bridge and the bridge's number (its user part, on that account's domain); a
     * conference list update follows.
     */
    fun subscribe(accountHandle: Int, request: VccsConference.SubscribeRequest) = synchronized(phone.lock) {
        val account = accountApi.accounts[accountHandle]
        val conference = registered(accountHandle)?.conferences?.firstOrNull {
            if (request.subscriptionCode.isNotEmpty()) it.code == request.subscriptionCode else it.bridge == request.bridge
        }
        val reason = when {
            account == null || conference == null -> "CONFERENCE_NOT_FOUND"
            conference.isOwner(accountHandle) -> null
            conference.locked -> "CONFERENCE_LOCKED"
            conference.config.participantPin.isNotEmpty() && conference.config.participantPin != request.pin -> "PIN_REQUIRED"
            else -> null
        }
        if (reason != null) return@synchronized requestFailure(accountHandle, "subscribe", reason)
        conference!!.leave(accountHandle)
        val status = ParticipantStatus()
        status.participantNumber = conference.nextNumber++
        status.userId = account!!.user.ifEmpty { "guest$accountHandle" }
        status.displayName = account.settings.displayName
        status.xmppUsername = "${status.userId}@${conference.server.host}"
        status.isModerator = conference.isOwner(accountHandle)
        val sipUser = "conf${conference.id}p${status.participantNumber}"
        val participant = Conference.Participant(accountHandle, status, "$sipUser@${conference.server.host}",
            UUID.randomUUID().toString())
        conference.participants.add(participant)
        val event = VccsConference.SubscribeEvent()
        event.vccsAccountHandle = accountHandle
        event.vccsConferenceHandle = conference.id.toInt()
        event.directSIPAddress = conference.bridge.substringBefore('@')
        event.directSIPProvisioning.userName = sipUser
        event.directSIPProvisioning.password = UUID.randomUUID().toString()
        event.directSIPProvisioning.domain = conference.server.host
        event.directSIPProvisioning.displayName = status.displayName
        emit(accountHandle) { api, h -> h.onSubscribe(api, event) }
        sendList(accountHandle, listOf(conference))
    }

    /** Leaves the conference at that bridge. */
    fun Unsubscribe(accountHandle: Int, bridgeUri: String) = synchronized(phone.lock) {
        val conference = registered(accountHandle)?.conferences?.firstOrNull { it.bridge.equals(bridgeUri.removePrefix("sip:"), true) }
        if (conference == null || !conference.leave(accountHandle)) {
            val failure = VccsConference.OnUnsubscribeFailure()
            failure.vccsAccountHandle = accountHandle
            failure.unsubscribeFailureReason = "NOT_SUBSCRIBED"
            emit(accountHandle) { api, h -> h.onUnsubscribeFailure(api, failure) }
        } else {
            val event = VccsConference.OnUnsubscribe()
            event.vccsAccountHandle = accountHandle
            emit(accountHandle) { api, h -> h.onUnsubscribe(api, event) }
        }
    }

    /** Chat credentials of the account's participant (a guest participant gets its own). */
    fun queryXMPPAccountInfo(accountHandle: Int, conferenceHandle: Long, guest: Boolean) = synchronized(phone.lock) {
        val conference = conference(accountHandle, conferenceHandle)
        val p = conference?.participants?.firstOrNull { it.account == accountHandle }
            ?: return@synchronized requestFailure(accountHandle, "xmppAccountInfo", "NOT_SUBSCRIBED")
        val event = VccsConference.XMPPAccountInfoEvent()
        event.vccsAccountHandle = accountHandle
        event.vccsConferenceHandle = conferenceHandle
        event.displayName = p.status.displayName
        event.userName = if (guest) "guest${p.status.participantNumber}-conf${conference.id}@${conference.server.host}" else p.status.xmppUsername
        event.password = p.xmppPassword
        event.domain = conference.server.host
        emit(accountHandle) { api, h -> h.onXMPPAccountInfo(api, event) }
    }

    /** The join link and invitation text; for the host only. */
    fun queryConferenceInvite(accountHandle: Int, conferenceHandle: Long) = synchronized(phone.lock) {
        val conference = conference(accountHandle, conferenceHandle)
        if (conference == null || !conference.isOwner(accountHandle)) return@synchronized requestFailure(accountHandle, "invite", "NOT_MODERATOR")
        val event = VccsConference.ConferenceInviteEvent()
        event.vccsAccountHandle = accountHandle
        event.vccsConferenceHandle = conferenceHandle
        event.joinUrl = "https://${conference.server.host}/join/${conference.code}"
        event.textInvite = "Join my conference: ${event.joinUrl}\nBridge: ${conference.bridge}"
        emit(accountHandle) { api, h -> h.onConferenceInvite(api, event) }
    }

    fun queryConferenceConfig(accountHandle: Int, conferenceHandle: Long) = synchronized(phone.lock) {
        val conference = conference(accountHandle, conferenceHandle)
        if (conference == null || !conference.isOwner(accountHandle)) {
            val failure = VccsConference.OnQueryConferenceConfigFailure()
            failure.vccsAccountHandle = accountHandle
            failure.onQueryConferenceConfigFailureReason = "NOT_MODERATOR"
            return@synchronized emit(accountHandle) { api, h -> h.onQueryConferenceConfigFailure(api, failure) }
        }
        val event = VccsConference.OnQueryConferenceConfig()
        event.vccsAccountHandle = accountHandle
        event.vccsConferenceHandle = conferenceHandle
        event.conferenceConfigEvent = copy(conference.config)
        emit(accountHandle) { api, h -> h.onQueryConferenceConfig(api, event) }
    }

    /** Sets the values [flags] (ConferenceConfigEvent.SET_*) name; for the host only. */
    fun setConferenceConfig(accountHandle: Int, conferenceHandle: Long, values: VccsConference.ConferenceConfigEvent, flags: Int): Boolean =
        synchronized(phone.lock) {
            val conference = conference(accountHandle, conferenceHandle)
            if (conference == null || !conference.isOwner(accountHandle)) {
                val failure = VccsConference.OnSetConferenceConfigFailure()
                failure.vccsAccountHandle = accountHandle
                failure.onSetConferenceConfigFailureReason = "NOT_MODERATOR"
                emit(accountHandle) { api, h -> h.onSetConferenceConfigFailure(api, failure) }
                return false
            }
            val c = conference.config
            if (flags and VccsConference.ConferenceConfigEvent.SET_DROPBOX_TOKEN != 0) c.dropBoxToken = values.dropBoxToken
            if (flags and VccsConference.ConferenceConfigEvent.SET_AUTO_RECORD != 0) c.autoRecord = values.autoRecord
            if (flags and VccsConference.ConferenceConfigEvent.SET_PARTICIPANT_PIN != 0) c.participantPin = values.participantPin
            val event = VccsConference.OnSetConferenceConfig()
            event.vccsAccountHandle = accountHandle
            event.vccsConferenceHandle = conferenceHandle
            emit(accountHandle) { api, h -> h.onSetConferenceConfig(api, event) }
            true
        }

    /** Any participant may mute or unmute itself (unmuting not while mute is locked); the host anyone. */
    fun muteParticipant(accountHandle: Int, conferenceHandle: Long, participant: Int, mute: Boolean): Boolean =
        command(accountHandle, conferenceHandle, participant, hostOnly = false) { c, p ->
            val self = p!!.account == accountHandle
            if (!c.isOwner(accountHandle) && (!self || (!mute && c.muteLocked))) return@command "NOT_MODERATOR"
            p.status.isMuted = mute
            participantsChanged(c)
            null
        }

    /** Mutes (or unmutes) everyone but the host. */
    fun setMuteOthers(accountHandle: Int, conferenceHandle: Long, mute: Boolean): Boolean = command(accountHandle, conferenceHandle) { c, _ ->
        c.othersMuted = mute
        c.participants.filter { !it.status.isModerator }.forEach { it.status.isMuted = mute }
        participantsChanged(c)
        modeChanged(c)
        null
    }

    /** While locked, participants cannot unmute themselves. */
    fun setMuteLock(accountHandle: Int, conferenceHandle: Long, lock: Boolean): Boolean =
        command(accountHandle, conferenceHandle) { c, _ -> c.muteLocked = lock; modeChanged(c); null }

    /** Entry and exit tones. */
    fun setChimeStatus(accountHandle: Int, conferenceHandle: Long, on: Boolean): Boolean =
        command(accountHandle, conferenceHandle) { c, _ -> c.chime = on; detailsChanged(c); null }

    fun setVideoResolution(accountHandle: Int, conferenceHandle: Long, resolution: Int): Boolean =
        command(accountHandle, conferenceHandle) { c, _ -> c.resolution = resolution; detailsChanged(c); null }

    fun setVideoLayout(accountHandle: Int, conferenceHandle: Long, layout: VccsConference.VideoLayout): Boolean =
        command(accountHandle, conferenceHandle) { c, _ -> c.layout = layout.value; detailsChanged(c); null }

    fun setNetworkRecording(accountHandle: Int, conferenceHandle: Long, on: Boolean): Boolean =
        command(accountHandle, conferenceHandle) { c, _ -> c.recording = on; detailsChanged(c); null }

    /** A participant records the call on its side; itself or the host may set it. */
    fun setParticipantRecording(accountHandle: Int, conferenceHandle: Long, participant: Int, on: Boolean): Boolean =
        command(accountHandle, conferenceHandle, participant, hostOnly = false) { c, p ->
            if (!c.isOwner(accountHandle) && p!!.account != accountHandle) return@command "NOT_MODERATOR"
            p!!.status.isRecording = on
            participantsChanged(c)
            null
        }

    /** A locked conference takes no new participants but its host. */
    fun setParticipantsLock(accountHandle: Int, conferenceHandle: Long, lock: Boolean): Boolean =
        command(accountHandle, conferenceHandle) { c, _ -> c.locked = lock; detailsChanged(c); modeChanged(c); null }

    fun setVideoFloorParticipant(accountHandle: Int, conferenceHandle: Long, participant: Int): Boolean =
        command(accountHandle, conferenceHandle, participant) { c, p ->
            c.participants.forEach { it.status.hasVideoFloor = it === p }
            participantsChanged(c)
            null
        }

    /** The host removes a participant: it is listed once as kicked, its call ends and its account is unregistered. */
    fun kickParticipant(accountHandle: Int, conferenceHandle: Long, participant: Int): Boolean =
        command(accountHandle, conferenceHandle, participant) { c, p ->
            if (p!!.account == accountHandle) return@command "CANNOT_KICK_SELF"
            p.status.callStatus = ParticipantStatus.CALL_STATUS_KICKED
            participantsChanged(c)
            c.leave(p.account)
            accountApi.unregister(p.account, SipVccsAccountApi.REASON_KICKED)
            null
        }

    /**
     * The host makes a participant the screen-share presenter (a participant number below 1 stops sharing); the
     * share's URL is https://host/screenshare/<conference id>.
     */
    fun setScreenSharePresenter(accountHandle: Int, conferenceHandle: Long, participant: Int): Boolean {
        if (participant < 1) return command(accountHandle, conferenceHandle, screenShare = true) { c, _ -> share(c, accountHandle, -1); null }
        return command(accountHandle, conferenceHandle, participant, screenShare = true) { c, p -> share(c, accountHandle, p!!.status.participantNumber); null }
    }

    private fun share(c: Conference, accountHandle: Int, presenter: Int) {
        c.share.screenShareActive = presenter > 0
        c.share.vccsConferenceParticipantHandle = presenter
        c.share.screenShareURL = if (presenter > 0) "https://${c.server.host}/screenshare/${c.id}" else ""
        val event = VccsConference.OnSetScreenSharePresenter()
        event.vccsAccountHandle = accountHandle
        event.vccsConferenceHandle = c.id
        event.vccsConferenceParticipantHandle = presenter
        emit(accountHandle) { api, h -> h.onSetScreenSharePresenter(api, event) }
        subscribers(c).forEach { a ->
            val changed = VccsConference.OnScreenShareConfigChanged()
            changed.vccsAccountHandle = a
            changed.vccsConferenceHandle = c.id
            changed.screenShareConfigEvent.screenShareActive = c.share.screenShareActive
            changed.screenShareConfigEvent.vccsConferenceParticipantHandle = presenter
            changed.screenShareConfigEvent.screenShareURL = c.share.screenShareURL
            emit(a) { api, h -> h.onScreenShareConfigChanged(api, changed) }
        }
    }

    /**
     * Runs a command on a conference the account is subscribed to, with the participant numbered [participant] when
     * that is given. A refusal fires OnMixerOptionsCommandFailure, or OnScreenShareCommandFailure for [screenShare].
     */
    private fun command(
        accountHandle: Int, conferenceHandle: Long, participant: Int? = null, hostOnly: Boolean = true,
        screenShare: Boolean = false, body: (Conference, Conference.Participant?) -> String?
    ): Boolean = synchronized(phone.lock) {
        val c = conference(accountHandle, conferenceHandle)
        val p = c?.participants?.firstOrNull { it.status.participantNumber == participant }
        val reason = when {
            c == null || c.participants.none { it.account == accountHandle } -> "NOT_SUBSCRIBED"
            hostOnly && !c.isOwner(accountHandle) -> "NOT_MODERATOR"
            participant != null && p == null -> "PARTICIPANT_NOT_FOUND"
            else -> body(c, p)
        } ?: return true
        if (screenShare) {
            val failure = VccsConference.OnScreenShareCommandFailure()
            failure.vccsAccountHandle = accountHandle
            failure.vccsConferenceParticipantFailureReason = reason
            emit(accountHandle) { api, h -> h.onScreenShareCommandFailure(api, failure) }
        } else {
            val failure = VccsConference.OnMixerOptionsCommandFailure()
            failure.vccsAccountHandle = accountHandle
            failure.subscribeFailureReason = reason
            emit(accountHandle) { api, h -> h.onMixerOptionsCommandFailure(api, failure) }
        }
        false
    }

    internal fun participantsChanged(c: Conference) {
        val shown = c.participants.filter { it.call != null || it.status.callStatus == ParticipantStatus.CALL_STATUS_KICKED }
        subscribers(c).forEach { a ->
            val event = VccsConference.OnParticipantListUpdated()
            event.vccsAccountHandle = a
            event.vccsConferenceHandle = c.id
            shown.forEach { p ->
                event.participantListUpdatedEvent.participantListUpdatedEvent.add(
                    VccsConference.ParticipantListChange().also { it.participantStatus = copy(p.status) })
            }
            emit(a) { api, h -> h.onParticipantListUpdated(api, event) }
        }
    }

    internal fun detailsChanged(c: Conference) = subscribers(c).forEach { sendList(it, listOf(c)) }

    private fun modeChanged(c: Conference) = subscribers(c).forEach { a ->
        val event = VccsConference.OnConferenceModeUpdated()
        event.vccsAccountHandle = a
        event.vccsConferenceHandle = c.id
        event.participantLocked = c.locked
        event.othersMuted = c.othersMuted
        event.muteLocked = c.muteLocked
        emit(a) { api, h -> h.onConferenceModeUpdated(api, event) }
    }

    private fun sendList(accountHandle: Int, conferences: List<Conference>) {
        val event = VccsConference.OnConferenceListUpdated()
        event.vccsAccountHandle = accountHandle
        conferences.forEach { c ->
            event.conferenceListUpdatedEvent.conferenceListChange.add(
                VccsConference.ConferenceListChange().also { it.conferenceDetails = c.details(accountHandle) })
        }
        emit(accountHandle) { api, h -> h.onConferenceListUpdated(api, event) }
    }

    private fun requestFailure(accountHandle: Int, request: String, reason: String) {
        val failure = VccsConference.OnRequestFailure()
        failure.vccsAccountHandle = accountHandle
        failure.request = request
        failure.reason = reason
        emit(accountHandle) { api, h -> h.onRequestFailure(api, failure) }
    }

    private fun subscribers(c: Conference) = c.participants.map { it.account }.distinct()

    /** The server of a registered account. */
    private fun registered(accountHandle: Int) =
        accountApi.accounts[accountHandle]?.takeIf { it.state == SipVccsAccountApi.STATE_REGISTERED }?.server

    private fun conference(accountHandle: Int, conferenceHandle: Long) =
        registered(accountHandle)?.conferences?.firstOrNull { it.id == conferenceHandle }

    private fun copy(s: ParticipantStatus) = ParticipantStatus().also {
        it.participantNumber = s.participantNumber; it.callStatus = s.callStatus; it.userId = s.userId
        it.displayName = s.displayName; it.xmppUsername = s.xmppUsername; it.isMuted = s.isMuted
        it.isModerator = s.isModerator; it.hasVideoFloor = s.hasVideoFloor; it.isRecording = s.isRecording
    }

    private fun copy(c: VccsConference.ConferenceConfigEvent) = VccsConference.ConferenceConfigEvent().also {
        it.dropBoxToken = c.dropBoxToken; it.autoRecord = c.autoRecord; it.participantPin = c.participantPin
    }

    private fun emit(accountHandle: Int, call: (SipVccsConferenceApi, SipVccsConferenceHandler) -> Unit) {
        val list = handlers[accountHandle] ?: return
        phone.post { list.forEach { call(this, it) } }
    }

    companion object {
        @JvmStatic fun get(phone: SipPhone): SipVccsConferenceApi = phone.vccsConferenceApi
    }
}
