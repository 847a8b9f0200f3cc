package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider

open class ConvPresenter : AbstractPresenter() {

    private var chatRoom     : ChatRoom?                       = null
    private var imConversationData    : ImConversationData?     = null
    private var contact      : FindContactResult?              = null
    private val dataProvider : InstantMessageDataProvider

    enum class Events : IPresenterEventTypeEnum {
        GO_UP, SELECT_CONVERSATION_IN_LIST, CONVERSATION_UPDATED, SET_INPUT_TEXT, TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN, GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR, SHOW_TOAST, FORWARD_MESSAGES, START_CONVERSATION, CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR, CLEAR_SELECTION, SEND_TO_CLIPBOARD, SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU, CLOSE_SEARCH_VIEW
    }

    /**
     * Visible only for an active room of kind ChatRoom that the user owns. If chatRoom is null,
     * the first test fails and short-circuits, so the !! is never reached.
     */
    val isDeleteChatRoomMenuItemVisible : Boolean get() =
            chatRoom?.kind == ChatRoom.Kind.ChatRoom
                    && getChatApi().chatRoomApi.isChatRoomActive(this.chatRoom!!.chatKey)
                    && this.chatRoom?.isUserOwner == true

    /**
     * Non-owners of an active room may leave it. Any offline room may be left, whatever its
     * ownership or activity. An unknown owner (null) does not count as non-owner.
     */
    val isLeaveRoomMenuItemVisible : Boolean get() {
        return (chatRoom?.kind == ChatRoom.Kind.ChatRoom
                && getChatApi().chatRoomApi.isChatRoomActive(this.chatRoom!!.chatKey)
                && this.chatRoom?.isUserOwner == false) || (chatRoom?.kind == ChatRoom.Kind.ChatRoom && this.chatRoom?.isOffline == true)
    }

    open fun canSaveBuddy(): Boolean {
        // Only one-to-one conversations can be saved as a buddy. A chat room, or no loaded
        // conversation, always yields false.
        if (chatRoom != null || imConversationData == null) return false
        when (imConversationData!!.kind) {
            ImConversationData.Kind.Xmpp -> {
                val imid = imConversationData?.participants

                // There must *not* already be a buddy, and *must* be online.
                val buddy = imid?.let { getBuddies().getBuddyByNewKey(it) }
                val account = getAccounts()
                        .getAccount(
                            AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Xmpp)
                        )
                return buddy == null
                        && account?.state == ERegistrationState.Registered
            }

            ImConversationData.Kind.Sip -> {
                val imid = imConversationData?.participants

                // There must *not* already be a buddy, and *must* be online.
                val buddy = imid?.let { getBuddies().getBuddyByNewKey(it) }
                val account = getAccounts()
                        .getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Sip))
                // Unlike XMPP, a SIP buddy also needs the account's IM presence setting enabled.
                return buddy == null
                        && account?.state == ERegistrationState.Registered
                        && account.getBool(EAccountSetting.IsIMPresence)
            }

            // SMS conversations never produce a buddy; they fall through to false.
            ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> {}
        }
        return false
    }

    open fun handleSaveBuddy() {
            val presence = getOwnPresenceManager().presence
            // Being offline blocks only XMPP accounts; SIP still continues to the edit screen.
            if (presence.isStatusOffline) {
                if (getAccount()?.type == EAccountType.Xmpp) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
                    return
                }
            }
            if (getParticipantsSet().isNotEmpty()) {
                val participant = getParticipantsSet().first()
                val b = Bundle()
                val account = getAccount()
                // A participant that is neither SIP nor XMPP hits the `return` inside run. That
                // exits handleSaveBuddy, so no event fires.
                participant?.run {
                    if (account != null) b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, account.identifier)

                    if (this.type === EAccountType.Sip) {
                        b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                        b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
                        b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, remoteAddress)
                        // Same phone type value as handleAddToExisting uses for SIP buddies.
                        b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
                        b.putString(ContactEditPresenter.KEY_DISPLAY_NAME, imConversationData?.displayName)
                    }
                    else if (this.type === EAccountType.Xmpp) {
                        b.putString("KEY_REMOTE_ADDRESS", remoteAddress)
                        if (account != null) b.putString("KEY_ACCOUNT_IDENTIFIER", account.identifier)
                    }
                    else return
                }
                if (participant?.type === EAccountType.Xmpp) firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, b)
                else if (participant?.type === EAccountType.Sip) firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
            else firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
    }

    /**
     * Needs exactly one participant, an SMS conversation and no matching contact yet.
     */
    fun canSaveContact(): Boolean =
        isSmsType()
                && contact == null
                && getParticipantsSet().size == 1

    fun canAddToExisting(): Boolean =
        (getType() === ChatType.SIP || getType() === ChatType.SMS)
                && (canSaveBuddy() || canSaveContact())

    fun handleSaveContact() {
        imConversationData?.participants?.also {
            val participant = Participant(it)
            if (isSmsType()) {
                val b = Bundle(4)
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.CONTACTS)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.numberForContact)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    fun handleAddToExisting(contactId: String) {
        imConversationData?.participants?.also {
            val participant = Participant(it)
            if (participant.type === EAccountType.Sip) {
                val b = Bundle(7)
                val account = getAccounts()
                        .getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))

                if (account != null) b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, account.identifier)
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                b.putString("CONTACT_ID", contactId)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    /**
     * Order matters. Group chats and chat rooms must return null before the IM check. Otherwise a
     * room would be shown as a single buddy.
     */
    open val bundleForContactDisplay: Bundle? get() = when {
        chatRoom?.kind == ChatRoom.Kind.GroupChat -> null
        isChatRoom() -> null
        isImType() -> getBuddyIfAvailable()?.let {
            bundleForContactDisplay(it)
        }
        contact != null -> bundleForContactDisplay(contact!!)
        else -> null
    }

    private fun bundleForContactDisplay(buddy: Buddy): Bundle {
        if (buddy is SipBuddy) {
            return ContactDisplayScreen.bundleForAndroidContact(buddy.contact)
        } else if (buddy is XmppBuddy) {
            val b = Bundle()
            b.putString("XmppBuddyDisplayPresenter.KEY_BUDDY_ID", buddy.buddyKey)
            return b
        }
        // Unknown buddy subtypes still get an empty, non-null bundle, so the caller can proceed.
        Log.bug(TAG, "Buddy..? $buddy")
        return Bundle()
    }

    private fun bundleForContactDisplay(contact: FindContactResult) = when (contact) {
        is FindContactResult.Xmpp -> bundleForContactDisplay(contact.buddy)

        is FindContactResult.VoiceMail -> {
            Log.bug(TAG, "Can't display voice mail.")
            ContactDisplayScreen.bundleForAndroidContact("")
        }

        is FindContactResult.LocalContact -> ContactDisplayScreen.bundleForAndroidContact(contact.contact)

        is FindContactResult.Ldap -> ContactDisplayScreen.bundleForLdapContact(contact.ldapContact)

        is FindContactResult.Genband ->
            ContactDisplayScreen.bundleForGenbandContact(contact.friendDataObject.uniqueIdentifier ?: "")
    }

    fun getParticipantList() : java.util.ArrayList<String> = ArrayList(getParticipantsSet().setOfBuddyKeys)

    fun call() {
        // With provisioning enabled, calls are refused until login completes. This is checked
        // before account registration.
        if (getSettings().getBool(ESetting.FeatureProvisioning)
            && getProvisioning().loginState != EProvisioningState.LoggedIn) {
            Log.w(TAG, "call - Trying to call when logged out")
            return
        }

        // Don't bother calling if we have no registered accounts.
        if (!canCall()) {
            Log.w(TAG, "call - Trying to call with no registered accounts")
            return
        }

        // A null kind (no conversation loaded) does nothing.
        when (imConversationData?.kind) {
            ImConversationData.Kind.SmsApi,
            ImConversationData.Kind.Sip,
            ImConversationData.Kind.Sms ->
                callInSipOrSmsConversation()

            ImConversationData.Kind.Xmpp ->
                callXmppBuddy()

            else -> {}
        }
    }

    open fun callInSipOrSmsConversation() {
        val firstParticipant = getParticipantsSet().firstParticipantKey
        // A null or empty first participant key means there is no one to call.
        if (TextUtils.isEmpty(firstParticipant)) {
            return // Nothing to do
        }

        val destUri = BuddyKeyUtils.getImAdressFromNewBuddyKey(firstParticipant)
        val title = getConversationTitle()

        // Use the same account that was used for the conversation.
        val account = if (getType() === ChatType.SMS_API)
            getAccounts().primaryAccount
        else
            getAccount() // return the account used to chat (sip, sms)

        // Otherwise, fall back to the primary account, if any.
        val accountToAttemptCall = account ?: getAccounts().primaryAccount
        // With no account at all, the call is dropped silently with no error event.
        if (accountToAttemptCall != null) {
            if (!getPhoneCtrl().call(destUri, accountToAttemptCall, title, CallData.ECallType.Generic, "im")) {
                val lastError = getPhoneCtrl().lastError
                // An error reaches the UI only when the phone controller records one for the
                // failed call.
                if (lastError != null) {
                    firePresenterEvent(Events.ON_IM_ERROR, lastError)
                }
            }
        }
    }

    private fun callXmppBuddy() {
        val buddy = getBuddyIfAvailable()
        if (buddy != null) {
            // An XMPP conversation's buddy is expected to be an XmppBuddy. Any other type is
            // logged as a bug and not called.
            val xmppBuddy = buddy as? XmppBuddy
            if (xmppBuddy == null) {
                Log.bug(TAG, "Not an XMPP buddy.")
                return
            }
            val numbers = ChooseNumberOfBuddyPresenter.getNumbers(xmppBuddy)
            // One number is dialled directly. Several numbers ask the user to pick. None is only
            // logged.
            when {
                numbers.isEmpty() -> Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
                numbers.size == 1 -> callXmppNumber(numbers[0])
                numbers.size > 1 -> firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, xmppBuddy)
            }
        } else {
            Log.bug(TAG, "Buddy not found.")
        }
    }

    fun callXmppNumber(number: String?) {
        val buddy = getBuddyIfAvailable()
        // The display name is empty when the buddy is missing or not XMPP.
        val name = (buddy as? XmppBuddy)?.formattedNames?.nameForDisplay ?: ""
        // Always dials through the primary account, not the conversation's account. The call
        // result is ignored.
        getPhoneCtrl().call(number, getAccounts().primaryAccount, name, "im")
    }

    /**
     * Closes the conversation when its feature is disabled in settings. IM conversations and chat
     * rooms depend on ImPresence; SMS depends on Sms.
     */
    fun validateConversation() {
        if (isImType() || chatRoom != null) {
            if (!getSettings().getBool(ESetting.ImPresence)) {
                cleanAndGoUp()
                // The return keeps cleanAndGoUp from running a second time when the SMS check
                // would also fail.
                return
            }
        }
        if (isSmsType() && !getSettings().getBool(ESetting.Sms)) {
            cleanAndGoUp()
        }
    }

    /**
     * Deletes the selected messages and rejects the selected file transfers.
     */
    fun deleteSelectedMessages() {
        dataProvider.deleteSelectedMessages()
        // Each selected file transfer must carry instantMessageData, or the !! throws.
        dataProvider.getSelectedFileTransferMessages().forEach { data -> getFileTransfer().rejectMessage(data.instantMessageData!!) }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    /**
     * Deletes a single message and rejects it if it is a file transfer.
     * @param id item id
     */
    fun deleteSelectedMessage(id: Long?) {
        if (id == null) {
            Log.bug(TAG, "Id us null")
            return
        }
        dataProvider.deleteMessageWithDbId(id)
        // The transfer is rejected only if getImData still finds the message after the provider
        // deletion above.
        getImData().getMessageById(id)
                ?.apply { if (isTransfer(this)) getFileTransfer().rejectMessage(this) }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeleteSuccess))

    }

    fun copySelectedMessages(id: Long) {
        offloadLightWork { doCopySelectedMessages(this, id) }
    }

    private companion object {
        const val TAG = "ConvPresenter"
    }

}
