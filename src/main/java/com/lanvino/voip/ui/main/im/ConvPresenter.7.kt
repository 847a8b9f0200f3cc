package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sip.SipResponseCode
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

open class ConvPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,
        CLEAR_SELECTION,
        SEND_TO_CLIPBOARD,
        SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU,
        CLOSE_SEARCH_VIEW
    }

    private val disposables = CompositeDisposable()

    private val buddiesChangeProcessor = BehaviorProcessor.create<GenericSignal>()

    fun addParticipants(buddyList: Collection<XmppBuddy>) {
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }
        // A non-group conversation is turned into a new group chat with the existing and the new participants
        if (chatRoom?.kind != ChatRoom.Kind.GroupChat) {
            val newParticipants = buddyList.map { it.buddyKey }
            addParticipantsDisposable?.dispose()
            // Any earlier group-chat request still pending is disposed first, so only the most
            // recent request's result is acted on. The new room gets the picked buddies plus
            // everyone already in this conversation.
            addParticipantsDisposable = chatApi.chatRoomApi
                    .createGroupChat(newParticipants + participantsSet.map { it.key })
                    .subscribe({
                        when (it) {
                            is ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> {
                                toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                            }
                            is ChatRoomApiImpl.StartNewGroupChatResult.Error -> {
                                toaster.toastLongWhenInForeground(it.message)
                            }
                            is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                val bundle = Bundle()
                                // START_CONVERSATION receives the new room's id under the
                                // "CHAT_ROOM" key.
                                bundle.putLong("CHAT_ROOM", it.chatRoom.id)
                                firePresenterEvent(Events.START_CONVERSATION, bundle)
                            }
                        }
                    }, { Log.fail(TAG, it) })
        } else {
            // Within group chats, only the PCR_GROUPCHAT type can take more participants. Other
            // group types ignore the request without any toast.
            if (chatRoom != null && chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId) {
                val identities = buddyList.map { it.key.jid }
                if (!chatApi.chatRoomApi.addParticipantsToGroupChat(chatRoom!!, identities)) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSomethingWrongTryAgain)
                }
            }
        }
    }

    private val settingsOwnerObserver: () -> Unit = {
        cleanAndGoUp()
    }

    private fun cleanAndGoUp() {
        mConversationTitle = ""
        clean()
        Log.getCallerStackStr(20)
        firePresenterEvent(Events.GO_UP)
    }

    private val settingsObserver: (Set<ESetting>) -> Unit = { changedSettings ->
        if (changedSettings.contains(ESetting.ImPresence) && !settings.getBool(ESetting.ImPresence)) {
            if (chatRoom == null) {
                if (imConversationData != null &&
                        setOf(ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip).contains(imConversationData!!.kind)) {
                    firePresenterEvent(Events.GO_UP)
                }
            } else {
                firePresenterEvent(Events.GO_UP)
            }
        }
        if (changedSettings.contains(ESetting.Sms) && !settings.getBool(ESetting.Sms) && imConversationData != null &&
                setOf(ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi).contains(imConversationData!!.kind)) {
            firePresenterEvent(Events.GO_UP)
        }
    }

    fun remoteSyncEnabled(): Boolean {
        // A null account or null conversation yields false, not an exception.
        return ((imConversationData != null) && (imConversationData!!.type == ChatType.XMPP.typeId) &&
                (account?.state == ERegistrationState.Registered) && account?.getBool(EAccountSetting.RemoteSyncEnabled) == true)
    }

    private val mChatApiObserver: (SipResponseCode, String, ConversationId.OneOnOneId) -> Unit = { code, text, oneOnOneId ->
        if (conversationId == oneOnOneId) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeliveryFailed) + ": "
                    + code.code + " - " + text)
        }
    }

    private fun handleBuddyPresenceChanged(buddy: Buddy) {
        // Presence changes of buddies outside this conversation are ignored.
        if (participantsSet.containtsBuddyKey(buddy.buddyKey)) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)
        }
    }

    private val accountsChangeObserver: (AccountsChangeInfo) -> Unit = { changes ->
        val accounts = changes.addedAccounts + changes.removedAccounts + changes.updatedAccounts
        if (account != null && accounts.contains(account)) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    fun getParticipantsText(): CharSequence {

        // Only a PCR group chat can be inactive, when its room is not ACTIVE. Then every chip is
        // drawn in the inactive color. Other conversation types count as active.
        val active = when (type) {
            ChatType.PCR_GROUPCHAT -> chatRoom?.state == ChatRoomState.ACTIVE
            else -> true
        }

        val result = SpannableStringBuilder(context.getString(R.string.tTo))
        val participants = participantsSet.list

        for (participant in participants) {
            val contact = findContactByNumber(participant.remoteAddress)
            val title = contact?.displayName ?: participant.name
            // The spaces inside the span pad the rounded background. The two spaces appended
            // before each chip separate it from the previous chip, or from the leading label.
            val space = SpannableString(" $title ")

            val color = when {
                // A chip is drawn inactive if its participant is offline or the room is inactive.
                participant.isOffline || !active -> R.color.participant_background_inactive_color
                else -> R.color.participant_background_active_color
            }

            space.setSpan(RoundedBackgroundSpan(context, color, R.color.black), 0, space.length, SPAN_INCLUSIVE_EXCLUSIVE)

            result.append("  ")
            result.append(space)
        }

        return result
    }

    val participantsTextFlowable: Flowable<CharSequence>
        get() {
            // A conversation update or a buddy presence change recomputes the chip text. LATEST
            // keeps only the newest pending update, and the 100 ms debounce means a burst of
            // changes emits only once things have been quiet for 100 ms. Each read of this
            // property builds a new stream.
            return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                    .map { GenericSignal }
                    .mergeWith(buddiesChangeProcessor)
                    .observeOn(Schedulers.computation())
                    .map { getParticipantsText() }
                    .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        }

    fun getParticipantNames(): String {
        val names = participantsSet.list
                .map { it.remoteAddress }
                .map { it to findContactByNumber(it) }
                .map { (address, contact) -> if (contact != null) contact.displayName else Participant.getNickName(address) }
                .let { ParticipantsSet.getShortParticipantList(context, it) }
        return names
    }

    fun getParticipantName(addr: String) =
            findContactByNumber(addr).let { if (it != null) it.displayName else Participant.getNickName(addr) }


    val participantNamesFlowable: Flowable<String>
        get() {
            // Same pipeline as participantsTextFlowable, but it emits the short plain-text name
            // list.
            return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                    .map { GenericSignal }
                    .mergeWith(buddiesChangeProcessor)
                    .observeOn(Schedulers.computation())
                    .map { getParticipantNames() }
                    .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        }

    fun shouldParseHyperlinks(): Boolean {
        return settings.getBool(ESetting.ImHyperlinkPreview)
    }

    fun sendImages(selectedImages: List<FileInfo>) {
        // Copying the account to a local lets the null check and the upload use the same value.
        val account = this.account
        with(fileUpload) {
            // File upload is preferred. File transfer is the fallback, and if neither is available
            // nothing is sent.
            if (account != null && readyToUpload(account)) {
                uploadFiles(selectedImages, true, true)
            } else {
                if (fileTransfer.enabled) {
                    sendImagesWithFileTransfer(selectedImages)
                } else {
                    Log.bug(TAG, "Nothing to send with.")
                }
            }
        }
    }

    private fun sendImagesWithFileTransfer(selectedImages: List<FileInfo>) {
        // This requires imConversationData to be set, otherwise it throws. The transfer runs on
        // the io scheduler, and its subscription is added to disposables.
        fileTransfer.sendImagesAsSingleTransfer(selectedImages, imConversationData!!)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    when (it) {
                        false -> firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                        true -> highlightConversation()
                    }
                }, { Log.fail(TAG, it) })
                .addTo(disposables)
    }

    companion object {
        private const val TAG = "ConvPresenter"
    }
}
