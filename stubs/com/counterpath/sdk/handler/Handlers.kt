// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk.handler

import com.counterpath.sdk.CpPushToTalk
import com.counterpath.sdk.CpPushToTalkApi
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.SipMwiSubscription
import com.counterpath.sdk.SipPresenceApi
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChatApi
import com.counterpath.sdk.XmppFileTransferApi
import com.counterpath.sdk.XmppHttpUploadApi
import com.counterpath.sdk.XmppMultiUserChatApi
import com.counterpath.sdk.XmppRosterApi
import com.counterpath.sdk.XmppVCardApi
import com.counterpath.sdk.pb.Mwi.MwiEvents
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.VccsConference
import com.counterpath.sdk.pb.Xmpproster
import com.counterpath.sdk.pb.Xmppvcard

// Every handler runs on the phone's SDK thread (see SipPhone).

interface SipAccountHandler {
    fun onAccountStateChanged(account: SipAccount, event: SipAccount.StateChangedEvent)
}

/** A new incoming call shows as its first event: previousState Idle, state LocalRinging. */
interface SipConversationHandler {
    fun onConversationStateChanged(conversation: SipConversation, event: SipConversation.StateChangedEvent)
}

interface SipInstantMessageHandler {
    fun onIncomingMessage(api: SipInstantMessageApi, event: SipInstantMessageApi.IncomingMessageEvent) {}
    fun onMessageDeliveryStatus(api: SipInstantMessageApi, event: SipInstantMessageApi.DeliveryStatusEvent) {}
    fun onIsComposing(api: SipInstantMessageApi, event: SipInstantMessageApi.IsComposingEvent) {}
}

interface SipPresenceHandler {
    fun onPresence(api: SipPresenceApi, event: SipPresenceApi.PresenceEvent)
}

interface SipMessageWaitingIndicationHandler {
    fun onNewMWISubscriptionEvent(subscription: SipMwiSubscription, event: MwiEvents.NewMWISubscriptionEvent)
    fun onMWISubscriptionStateChangedEvent(subscription: SipMwiSubscription, event: MwiEvents.MWISubscriptionStateChangedEvent)
    fun onIncomingMWIStatusEvent(subscription: SipMwiSubscription, event: MwiEvents.IncomingMWIStatusEvent)
    fun onMWISubscriptionEndedEvent(subscription: SipMwiSubscription, event: MwiEvents.MWISubscriptionEndedEvent)
}

interface SipRemoteSyncHandler {
    fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {}
    fun onTimestampDelta(sync: SipRemoteSync, event: RemoteSyncEvents.TimestampDeltaEvent) {}
    fun onSetAccounts(sync: SipRemoteSync, event: RemoteSyncEvents.SetAccountsEvent) {}
    fun onSyncItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) {}
    fun onFetchRangeComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) {}
    fun onFetchConversationComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchConversationsCompleteEvent) {}
    fun onUpdateItemComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemCompleteEvent) {}
    fun onUpdateItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) {}
    fun onConversationUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ConversationUpdatedEvent) {}
    /** Items another client synced or updated. */
    fun onNotificationUpdate(sync: SipRemoteSync?, event: RemoteSyncEvents.NotificationUpdateEvent?) {}
    /** A batch update another client made. */
    fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) {}
    fun onMessageCount(sync: SipRemoteSync, event: RemoteSyncEvents.MessageCountEvent) {}
    fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) {}
}

interface SipVccsAccountHandler {
    fun onAccountStateChanged(api: SipVccsAccountApi, event: SipVccsAccountApi.StateChangedEvent)
}

/** Results are 0. [SipVccsConferenceAdapter] takes the defaults. */
interface SipVccsConferenceHandler {
    fun onConferenceListUpdated(api: SipVccsConferenceApi, event: VccsConference.OnConferenceListUpdated): Int = 0
    fun onQueryConferenceListFailure(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceListFailure): Int = 0
    fun onParticipantListUpdated(api: SipVccsConferenceApi, event: VccsConference.OnParticipantListUpdated): Int = 0
    fun onConferenceConnectionInfo(api: SipVccsConferenceApi, event: VccsConference.ConferenceConnectionInfoEvent): Int = 0
    fun onSubscribe(api: SipVccsConferenceApi, event: VccsConference.SubscribeEvent): Int = 0
    fun onUnsubscribe(api: SipVccsConferenceApi, event: VccsConference.OnUnsubscribe): Int = 0
    fun onUnsubscribeFailure(api: SipVccsConferenceApi, event: VccsConference.OnUnsubscribeFailure): Int = 0
    fun onXMPPAccountInfo(api: SipVccsConferenceApi, event: VccsConference.XMPPAccountInfoEvent): Int = 0
    fun onConferenceInvite(api: SipVccsConferenceApi, event: VccsConference.ConferenceInviteEvent): Int = 0
    /** Failure of subscribe, connection info, XMPP account info or invite; reason e.g. PIN_REQUIRED. */
    fun onRequestFailure(api: SipVccsConferenceApi, event: VccsConference.OnRequestFailure): Int = 0
    fun onQueryConferenceConfig(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceConfig): Int = 0
    fun onQueryConferenceConfigFailure(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceConfigFailure): Int = 0
    fun onSetConferenceConfig(api: SipVccsConferenceApi, event: VccsConference.OnSetConferenceConfig): Int = 0
    fun onSetConferenceConfigFailure(api: SipVccsConferenceApi, event: VccsConference.OnSetConferenceConfigFailure): Int = 0
    fun onMixerOptionsCommandFailure(api: SipVccsConferenceApi, event: VccsConference.OnMixerOptionsCommandFailure): Int = 0
    fun onScreenShareConfigChanged(api: SipVccsConferenceApi, event: VccsConference.OnScreenShareConfigChanged): Int = 0
    fun onSetScreenSharePresenter(api: SipVccsConferenceApi, event: VccsConference.OnSetScreenSharePresenter): Int = 0
    fun onScreenShareCommandFailure(api: SipVccsConferenceApi, event: VccsConference.OnScreenShareCommandFailure): Int = 0
    fun onConferenceModeUpdated(api: SipVccsConferenceApi, event: VccsConference.OnConferenceModeUpdated): Int = 0
    /** Never fired here: the in-process bridge carries no audio. */
    fun onVoiceActivityChanged(api: SipVccsConferenceApi, event: VccsConference.OnVoiceActivityChanged): Int = 0

    open class SipVccsConferenceAdapter : SipVccsConferenceHandler
}

interface CpPushToTalkHandler {
    fun onPttIncomingCall(session: CpPushToTalk, event: PushToTalkEvents.PttIncomingCallEvent)
    fun onPttSessionStateChanged(session: CpPushToTalk, event: PushToTalkEvents.PttSessionStateChangedEvent)
    fun onPttSessionError(session: CpPushToTalk, event: PushToTalkEvents.PttSessionErrorEvent)
    fun onPttQueryEndpointsResponse(api: CpPushToTalkApi, event: PushToTalkEvents.PttQueryEndpointsResponseEvent) {}
}

interface XmppAccountHandler {
    fun onAccountStateChanged(account: XmppAccount, event: XmppAccount.StateChangedEvent)
}

interface XmppRosterHandler {
    fun onRosterUpdate(api: XmppRosterApi, event: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {}
    fun onSubscriptionRequest(api: XmppRosterApi, event: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {}
    fun onPresence(api: XmppRosterApi, event: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) {}
    fun onError(api: XmppRosterApi, event: Xmpproster.XmppRosterEvents.XmppRosterErrorEvent) {}
}

interface XmppVCardHandler {
    fun onVCardFetched(api: XmppVCardApi, event: Xmppvcard.XmppVCardEvents.VCardFetchedEvent)
}

interface XmppChatHandler {
    fun onIncomingMessage(api: XmppChatApi, event: XmppChatApi.IncomingMessageEvent) {}
    fun onMessageDeliveryStatus(api: XmppChatApi, event: XmppChatApi.DeliveryStatusEvent) {}
    fun onMessageDisplayed(api: XmppChatApi, event: XmppChatApi.DisplayedEvent) {}
    fun onIsComposing(api: XmppChatApi, event: XmppChatApi.IsComposingEvent) {}
}

interface XmppMultiUserChatHandler {
    fun onRoomJoined(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomJoinedEvent) {}
    fun onRoomParticipants(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomParticipantsEvent) {}
    fun onRoomLeft(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomLeftEvent) {}
    fun onRoomInvitation(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomInvitationEvent) {}
    fun onRoomMessage(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomMessageEvent) {}
    fun onRoomDeliveryStatus(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomDeliveryStatusEvent) {}
    fun onRoomComposing(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomComposingEvent) {}
    fun onRoomError(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomErrorEvent) {}
    fun onRoomList(api: XmppMultiUserChatApi, event: XmppMultiUserChatApi.RoomListEvent) {}
}

interface XmppFileTransferHandler {
    fun onIncomingFile(api: XmppFileTransferApi, event: XmppFileTransferApi.IncomingFileEvent) {}
    fun onFileTransferState(api: XmppFileTransferApi, event: XmppFileTransferApi.FileTransferStateEvent) {}
}

interface XmppHttpUploadHandler {
    fun onUploadState(api: XmppHttpUploadApi, event: XmppHttpUploadApi.UploadStateEvent)
}
