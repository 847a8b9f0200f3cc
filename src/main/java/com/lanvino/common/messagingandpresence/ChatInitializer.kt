package com.lanvino.common.messagingandpresence

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import io.reactivex.Observable

/**
 * Finds the conversation a screen is opened for, from its Bundle: a chat room (CHAT_ROOM: id), a stored
 * conversation (CONVERSATION_ID), or the conversation of CONVERSATION_TYPE with the buddies BUDDY_IDS (buddy keys)
 * or the numbers RAW_SMS_NUMBERS, made when there is none yet, on the account KEY_CHAT_ACCOUNT_IDENTIFIER or else
 * the one the buddy keys name (for SIP buddies of the contacts: the account reaching their server, else the primary account).
 */
class ChatInitializer(private val imData: ImData, private val chatApi: ChatApi, private val accounts: IAccounts) {
    class Result(val imConversationData: ImConversationData?, val chatRoom: ChatRoom?) {
        val parsed: Boolean get() = imConversationData != null || chatRoom != null
    }

    fun isValid(bundle: Bundle?): Boolean =
        bundle != null && (bundle.containsKey(CHAT_ROOM) || bundle.containsKey(CONVERSATION_ID) || buddyKeys(bundle).isNotEmpty())

    fun parse(bundle: Bundle?): Observable<Result> = Observable.fromCallable {
        when {
            bundle == null -> Result(null, null)
            bundle.containsKey(CHAT_ROOM) -> Result(null, imData.chatRepo.getChatRoom(bundle.getLong(CHAT_ROOM)))
            bundle.containsKey(CONVERSATION_ID) -> Result(imData.getConversationById(bundle.getLong(CONVERSATION_ID)), null)
            else -> Result(conversationWith(buddyKeys(bundle),
                ChatType.typeFromInt(bundle.getInt(CONVERSATION_TYPE, ChatType.XMPP.typeId)), bundle.getString(ACCOUNT)), null)
        }
    }

    /** BUDDY_IDS, else the keys of the numbers RAW_SMS_NUMBERS on the account KEY_CHAT_ACCOUNT_IDENTIFIER. */
    private fun buddyKeys(bundle: Bundle): List<String> = bundle.getStringArrayList(BUDDY_IDS)
        ?: accounts.getAccount(bundle.getString(ACCOUNT))?.let { account -> bundle.getParcelableArrayList<PhoneNumber>(RAW_SMS_NUMBERS)
            ?.map { BuddyKeyUtils.getNewBuddyKey(account.type, account.userAtDomain, it.number) } }.orEmpty()

    private fun conversationWith(buddyKeys: List<String>, type: ChatType, accountIdentifier: String?): ImConversationData? {
        val participants = buddyKeys.map { Participant(it) }
        val first = participants.firstOrNull() ?: return null
        val account = accountIdentifier?.let { accounts.getAccount(it) } ?: accountFor(first) ?: return null
        val userAtDomain = ImpsUtils.removePortFromDomain(account.userAtDomain)
        val keys = participants.map { BuddyKeyUtils.getNewBuddyKey(account.type, userAtDomain, it.remoteAddress.lowercase()) }
        val remoteKey = keys.sorted().joinToString(",")
        return imData.getConversationByRemoteKeyAndType(remoteKey, type.typeId)?.also { chatApi.revive(it) }
            ?: ImConversationData(type.typeId, remoteKey, keys.joinToString(","), userAtDomain, null, System.currentTimeMillis())
                .also { imData.addConversationBlocking(it) }
    }

    private fun accountFor(participant: Participant): Account? = when {
        participant.account.isNotEmpty() -> accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, participant.type))
        participant.type == EAccountType.Sip -> Server.tryCreateFromString(participant.remoteAddress.substringAfter('@', ""))
            ?.let { BriaGraph.sipBuddyAccounts.findRegisteredAccountForServer(it).account } ?: accounts.primaryAccount
        else -> null
    }

    companion object {
        private const val CHAT_ROOM = "CHAT_ROOM"
        private const val CONVERSATION_ID = "CONVERSATION_ID"
        private const val BUDDY_IDS = "BUDDY_IDS"
        private const val RAW_SMS_NUMBERS = "RAW_SMS_NUMBERS"
        private const val CONVERSATION_TYPE = "CONVERSATION_TYPE"
        private const val ACCOUNT = "KEY_CHAT_ACCOUNT_IDENTIFIER"

        /** The bundle of the conversation of [type] with [address] on [account]. */
        fun bundleFor(account: Account, address: String, type: ChatType) = Bundle().apply {
            putStringArrayList(BUDDY_IDS, arrayListOf(BuddyKeyUtils.getNewBuddyKey(account.type, account.userAtDomain, address)))
            putInt(CONVERSATION_TYPE, type.typeId)
            putString(ACCOUNT, account.identifier)
        }

        /** The bundle of the conversation with [buddy] (an XMPP buddy, else a SIP one). */
        fun bundleFor(buddy: Buddy) = Bundle().apply {
            putStringArrayList(BUDDY_IDS, arrayListOf(buddy.buddyKey))
            putInt(CONVERSATION_TYPE, (if (buddy is XmppBuddy) ChatType.XMPP else ChatType.SIP).typeId)
        }
    }
}
