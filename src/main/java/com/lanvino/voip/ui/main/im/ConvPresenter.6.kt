package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.disposables.Disposable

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
        CLOSE_SEARCH_VIEW,
    }

    /**
     * Holds the pending group-chat creation so that a newer forward can cancel it.
     */
    private var forwardToGroupChatDisposable: Disposable? = null
    val dataProvider: InstantMessageDataProvider

    fun copySelectedMessage(messageId: Long) {
        val selectedMessageAsString = dataProvider.getSelectedMessageAsString(messageId)
        // A null string means the message couldn't be read, so a failure toast is shown instead.
        if (selectedMessageAsString != null) {
            firePresenterEvent(Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD, selectedMessageAsString)
        } else {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFailedToCopyMessageClipboard))
        }
    }

    fun handleDeleteConversation() {
        // Typing is stopped and the draft cleared before the conversation and room are removed,
        // then the screen is left.
        offloadLightWork {
            sendTypingNotification(false)
            setLastUnsentMessage(null)
            imConversationData?.let { imData.removeConversation(it) }
            chatRoom?.let { chatApi.getChatRoomApi().deleteRoomAsync(it) }
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
            cleanAndGoUp()
        }
    }

    fun forwardMessageAtPosition(
        buddyList: Collection<Buddy>,
        id: Long,
    ) {
        // An unknown id forwards nothing.
        val message = dataProvider.getMessageWithId(id) ?: return
        var text = ""
        // A thumbnail is forwarded as its link text alone, with no forwardability check.
        if (message is MessageListItemData.CpFileShareThumbnail) {
            text = (message.conversationMessage?.text ?: "")
            forwardSelectedMessagesTo(buddyList, "", emptyList(), listOf(text))
        } else if (message is MessageListItemData.CpFileShareMessage) {
            // A share message that can't be forwarded is silently skipped.
            if (message.canBeForwarded) {
                text = (message.conversationMessage?.text ?: "")
                forwardSelectedMessagesTo(buddyList, "", emptyList(), listOf(text))
            }
        } else {
            val fileInfos = ArrayList<FileInfo>()
            // A valid transfer is forwarded as its file, otherwise as its raw text.
            if (message.isTransferValidForForwarding) {
                message.fileInfo?.let {
                    fileInfos.add(it)
                }
            } else {
                text = message.rawText
            }
            forwardSelectedMessagesTo(buddyList, text, fileInfos, emptyList())
        }
    }

    fun forwardSelectedMessages(buddyList: Collection<Buddy>) {
        val fileTransferMessages = dataProvider.selectedFileTransferMessages
        // This only warns; the forward still goes ahead with the messages that can be forwarded.
        if (fileTransferMessages.any { !it.isTransferValidForForwarding }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        val uiMessages = dataProvider.selectedUIMessages
        val cpFileShareMessages: List<MessageListItemData.CpFileShareMessage> =
            uiMessages.asSequence().filterIsInstance<MessageListItemData.CpFileShareMessage>().toList()

        if (cpFileShareMessages.any { !it.canBeForwarded }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        val cpShareThumbnails: List<MessageListItemData> =
            dataProvider.selectedUIMessages.asSequence().filterIsInstance<MessageListItemData.CpFileShareThumbnail>().toList()
        // Only valid transfers that carry a file are forwarded as files.
        val fileInfos = dataProvider.selectedFileTransferMessages.filter { it.isTransferValidForForwarding && it.fileInfo != null }.mapNotNull { it.fileInfo }
        // The selected messages are turned into text on the IM executor, not on the calling
        // thread.
        imExecutorService.execute {
            val inputText = dataProvider.getSelectedMessagesAsString().text
            // Thumbnails are always included, while share messages must allow forwarding; sorting
            // by time keeps the links in chat order.
            val sortedCpFileShareMessages = (cpShareThumbnails + cpFileShareMessages.filter { it.canBeForwarded }).sortedBy {
                it.time
            }
            val cpLinks = sortedCpFileShareMessages
                .mapNotNull {
                    it.conversationMessage?.text
                }
            forwardSelectedMessagesTo(buddyList, inputText, fileInfos, cpLinks)
        }
    }

    private fun forwardSelectedMessagesTo(
        selectedBuddies: Collection<Buddy>,
        selectedMessageAsString: String,
        fileInfos: List<FileInfo>,
        cpFileShareMessageLinks: List<String>
    ) {
        offloadLightWork {
            if (!isBuddyListValid(selectedBuddies)) {
                firePresenterEvent(Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
                return@offloadLightWork
            }
            val extras = Bundle()
            val recipients = ArrayList<String>()
            recipients.addAll(selectedBuddies.map { it.buddyKey })
            extras.putStringArrayList("BUDDY_IDS", recipients)
            if (fileInfos.isNotEmpty()) {
                val fileStrings = fileInfos.map { it.pathOrUriAsString }

                extras.putStringArray("FILES_TO_SEND", fileStrings.toTypedArray())
            }

            if (cpFileShareMessageLinks.isNotEmpty()) {
                extras.putStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND", cpFileShareMessageLinks.toTypedArray())
            }

            // Text longer than 1000 characters is cut to 1000 with SdkStringCutter and a toast
            // tells the user; e.g. a 1500-character selection is forwarded as its first 1000
            // characters.
            val text = if (selectedMessageAsString.length > 1000) {
                val length = 1000
                firePresenterEvent(Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
                SdkStringCutter.truncate(selectedMessageAsString, length)
            } else {
                selectedMessageAsString
            }
            // Blank text adds no INPUT_TEXT key, so a files-only forward opens with an empty
            // input.
            if (text.isNotBlank()) {
                extras.putString("INPUT_TEXT", text)
            }
            if (selectedBuddies.size > 1) {
                // chat room is necessary to create the group chat
                forwardToGroupChatDisposable?.dispose()
                forwardToGroupChatDisposable = chatApi.getChatRoomApi().createGroupChat(selectedBuddies.map { it.buddyKey })
                    .subscribe({ response ->
                        when (response) {
                            is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                // The extras built above are captured by this callback and only
                                // get the room id once creation succeeds.
                                extras.putLong("CHAT_ROOM", response.chatRoom.id)
                                firePresenterEvent(Events.FORWARD_MESSAGES, extras)
                            }
                            is ChatRoomApiImpl.StartNewGroupChatResult.Error -> {
                                toaster.toastLongWhenInForeground(response.message)
                            }
                            ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> {
                                toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                            }
                        }
                    }) { throwable -> Log.fail("ConvPresenter", throwable) }
            } else {
                // Single-recipient path: the conversation type follows the buddy key's account
                // type, and anything other than SIP or SMS API is treated as XMPP.
                val accountType = Participant(selectedBuddies.first().buddyKey).type

                val conversationType = when (accountType) {
                    EAccountType.Sip -> ChatType.SIP
                    EAccountType.SmsApi -> ChatType.SMS_API
                    else -> ChatType.XMPP
                }
                extras.putInt("CONVERSATION_TYPE", conversationType.typeId)
                firePresenterEvent(Events.FORWARD_MESSAGES, extras)
            }
        }
    }

    /**
     * Every SIP buddy needs a registered account for its server and every XMPP buddy a registered
     * account; other buddy types pass, and an empty list passes too.
     */
    private fun isBuddyListValid(buddyList: Collection<Buddy>): Boolean {
        return buddyList.all {
            when (it) {
                is SipBuddy -> {
                    sipBuddyAccounts.findRegisteredAccountForServer(it.key.server).hasValue
                }
                is XmppBuddy -> {
                    accounts.getAccount(it.key.accountIdentifier)?.state == ERegistrationState.Registered
                }
                else -> true
            }
        }
    }

    fun forwardSMSMessageTo(
        numbers: ArrayList<PhoneNumber>,
        id: Long,
    ) {
        // A null message string forwards nothing.
        val message = dataProvider.getSelectedMessageAsString(id)
        message?.let {
            forwardSMSTo(numbers, it)
        }
    }

    fun forwardSelectedSMSMessagesTo(numbers: ArrayList<PhoneNumber>) {
        forwardSMSTo(numbers, dataProvider.getSelectedMessagesAsString().text)
    }

    private fun forwardSMSTo(
        numbers: ArrayList<PhoneNumber>,
        text: String,
    ) {
        offloadLightWork {
            val activeSms = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            // Forwarding needs exactly one active SMS account; with none or several, the selection
            // is cleared and nothing is sent.
            val account = if (activeSms.size == 1) activeSms[0] else null
            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                return@offloadLightWork
            }
            val extras = Bundle()
            if (account.type == EAccountType.SmsApi) {
                extras.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
            } else {
                extras.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
            }
            extras.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account.identifier)
            extras.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
            extras.putString("INPUT_TEXT", text)
            firePresenterEvent(Events.FORWARD_MESSAGES, extras)
        }
    }

}
