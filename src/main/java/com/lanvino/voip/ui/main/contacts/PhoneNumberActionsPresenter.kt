package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

/** What can be done with one phone number of a contact: call it, or send it an SMS when an SMS account is active. */
class PhoneNumberActionsPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { SHOW_TOAST, OPEN_CONVERSATION }

    enum class Action { Call, Message }

    data class Item(val action: Action, val icon: Int, val text: String)

    var phoneNumber = ""
    var displayName = ""

    private val smsAccount get() = BriaGraph.accounts.getAccounts(AccountsFilter.ACTIVE_SMS).firstOrNull()

    val items: List<Item>
        get() = listOfNotNull(
            Item(Action.Call, R.drawable.btn_call__comm_log_details, getString(R.string.tCallPhoneNumber).format(phoneNumber)),
            smsAccount?.let { Item(Action.Message, R.drawable.btn_sms_comm_log_details, getString(R.string.tSendSms)) },
        )

    fun onItemClicked(item: Item) {
        when (item.action) {
            Action.Call -> if (!BriaGraph.phoneCtrl.call(phoneNumber, null, displayName, "contacts"))
                firePresenterEvent(Events.SHOW_TOAST, BriaGraph.phoneCtrl.lastError?.description)
            Action.Message -> {
                val account = smsAccount ?: return firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                firePresenterEvent(Events.OPEN_CONVERSATION, smsConversationBundle(account, phoneNumber))
            }
        }
    }

    companion object {
        /** The launch bundle of the SMS (or [type]) conversation (EMainScreenList.CONVERSATION) with [number] on [account]. */
        fun smsConversationBundle(account: Account, number: String,
                                  type: ChatType = if (account.type == EAccountType.SmsApi) ChatType.SMS_API else ChatType.SMS) = Bundle().apply {
            putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(account.type, account.userAtDomain, number)))
            putInt("CONVERSATION_TYPE", type.typeId)
            putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account.identifier)
        }
    }
}
