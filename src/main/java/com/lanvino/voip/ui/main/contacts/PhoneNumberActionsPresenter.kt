/*
 * Builds the list of actions for a contact's phone numbers and carries out the one the user taps.
 * load fills phoneNumbers and displayName from the screen's bundle, and items derives the rows
 * from those two fields on every read. onItemClicked places a call, or fires OPEN_CONVERSATION
 * with a bundle from smsConversationBundle, which MainCoordinatorScreen also uses for its SMS
 * intent. Failures reach the view as SHOW_TOAST events that carry the message text.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.ldap.LdapContact
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen.Source

/**
 * What can be done with the phone numbers of a contact (ContactDisplayScreen): call each, or send it an SMS when an
 * SMS account is active.
 */
class PhoneNumberActionsPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { SHOW_TOAST, OPEN_CONVERSATION }

    enum class Action { Call, Message }

    data class Item(val action: Action, val icon: Int, val text: String, val phoneNumber: String)

    var phoneNumbers = listOf<String>()
    var displayName = ""

    /**
     * This is looked up again on every access: the first active SMS account, or null when there is
     * none.
     */
    private val smsAccount get() = BriaGraph.accounts.getAccounts(AccountsFilter.ACTIVE_SMS).firstOrNull()

    /**
     * Each number gives a Call item, then a Message item when an SMS account exists. For example,
     * two numbers with an SMS account give Call n1, Message n1, Call n2, Message n2; with no
     * account they give only the two Call items.
     */
    val items: List<Item>
        get() = phoneNumbers.flatMap { number ->
            listOfNotNull(
                Item(Action.Call, R.drawable.btn_call__comm_log_details, getString(R.string.tCallPhoneNumber).format(number), number),
                smsAccount?.let { Item(Action.Message, R.drawable.btn_sms_comm_log_details, getString(R.string.tSendSmsTo).format(number), number) },
            )
        }

    /**
     * The contact the bundle of ContactDisplayScreen names: an address-book contact is read from the address book; an
     * LDAP entry, a Genband id and a directory entry's numbers show what the bundle carries.
     */
    fun load(bundle: Bundle) {
        // A bundle without a source gives null and leaves both fields unchanged.
        when (bundle.getSerializable(ContactDisplayScreen.KEY_SOURCE) as Source?) {
            // A missing id becomes an empty string, and both lookups are still made with it.
            Source.Android -> bundle.getString(ContactDisplayScreen.KEY_CONTACT_ID).orEmpty().let { id ->
                displayName = BriaGraph.getContactById(id)?.displayName.orEmpty()
                phoneNumbers = BriaGraph.contactsManager.getPhoneNumbers(id)
            }
            Source.Ldap -> (bundle.getSerializable(ContactDisplayScreen.KEY_LDAP_CONTACT) as LdapContact).let {
                displayName = it.displayName
                phoneNumbers = it.phoneNumbers
            }
            // Only the name is set here; phoneNumbers keeps its earlier value, which starts as an
            // empty list, so items stays empty.
            Source.Genband -> displayName = bundle.getString(ContactDisplayScreen.KEY_CONTACT_ID).orEmpty()
            Source.Numbers -> {
                displayName = bundle.getString(ContactDisplayScreen.KEY_NAME).orEmpty()
                phoneNumbers = bundle.getStringArrayList(ContactDisplayScreen.KEY_NUMBERS).orEmpty()
            }
            null -> {}
        }
    }

    fun onItemClicked(item: Item) {
        when (item.action) {
            // call returns false when the call is not placed; the toast text is lastError's
            // description and can be null.
            Action.Call -> if (!BriaGraph.phoneCtrl.call(item.phoneNumber, null, displayName, "contacts"))
                firePresenterEvent(Events.SHOW_TOAST, BriaGraph.phoneCtrl.lastError?.description)
            Action.Message -> {
                // The account is checked again because it may have gone since items was built; if
                // so, the toast is shown instead of opening a conversation.
                val account = smsAccount ?: return firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                firePresenterEvent(Events.OPEN_CONVERSATION, smsConversationBundle(account, item.phoneNumber))
            }
        }
    }

    /**
     * SmsApi accounts get ChatType.SMS_API; every other account type gets ChatType.SMS.
     */
    companion object {
        /** The launch bundle of the SMS conversation (EMainScreenList.CONVERSATION) with [number] on [account]. */
        fun smsConversationBundle(account: Account, number: String) =
            ChatInitializer.bundleFor(account, number, if (account.type == EAccountType.SmsApi) ChatType.SMS_API else ChatType.SMS)
    }
}
