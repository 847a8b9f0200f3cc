/*
 * Shows one contact's number actions in a RecyclerView, backed by PhoneNumberActionsPresenter.
 * onCreate passes the opening bundle to the presenter's load and attaches the list. onStart
 * subscribes this screen to the presenter's events and fills the list, and onStop unsubscribes.
 * The events either show a toast or open a conversation. The companion builds the opening bundles:
 * each holds the Source under KEY_SOURCE plus the keys that source needs. Callers such as the call
 * log screen build their bundle here and go to CONTACT_DISPLAY with it.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.contacts.ldap.LdapContact
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * The screen showing one contact (EMainScreenList.CONTACT_DISPLAY): its name and the actions on each of its numbers.
 * The bundle that opens it names which contact, of which source ([KEY_SOURCE]): the address book and Genband name it
 * by id ([KEY_CONTACT_ID]), an LDAP entry travels whole, a directory entry or a call's party by name and numbers.
 */
class ContactDisplayScreen : AbstractScreen<PhoneNumberActionsPresenter, ViewBinding>() {
    /**
     * Written with putSerializable under KEY_SOURCE by every bundle builder below.
     */
    enum class Source { Android, Ldap, Genband, Numbers }

    /**
     * Created with the screen. The click lambda reads presenter only when a row is clicked.
     */
    private val adapter = PhoneNumberActionsAdapter({ presenter.onItemClicked(it) }, BriaGraph.branding, BriaGraph.coloring)

    override fun getPresenterClass() = PhoneNumberActionsPresenter::class.java

    override fun getTitle(): String = presenter.displayName

    /**
     * Looked up from the layout on each access instead of being kept in a field.
     */
    private val list: RecyclerView get() = layout.findViewById(R.id.list_screen_list)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding =
        inflater.inflate(R.layout.list_screen, null).let { ViewBinding { it } }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        // When the screen is opened without a bundle, load is not called.
        data?.let(presenter::load)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // The screen subscribes before the list is filled, so events raised from then on reach it.
        presenter.subscribe(this)
        // the SMS actions follow the SMS accounts
        adapter.setItems(presenter.items)
    }

    override fun onStop(activityFinishing: Boolean) {
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast throws for any event type other than PhoneNumberActionsPresenter.Events.
        when (event.type as PhoneNumberActionsPresenter.Events) {
            PhoneNumberActionsPresenter.Events.SHOW_TOAST -> (event.data as String?)?.let { toastLong(it) }
            PhoneNumberActionsPresenter.Events.OPEN_CONVERSATION -> {
                // The conversation screen gets this screen as its parent before the flow goes to
                // it with the bundle the event carries.
                EMainScreenList.CONVERSATION.parent = descriptor
                coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
            }
        }
    }

    companion object {
        const val KEY_SOURCE = "ContactDisplayScreen.SOURCE"
        /**
         * Both id-based sources use this key: the address book and the third source that names
         * contacts by a unique identifier.
         */
        const val KEY_CONTACT_ID = "CONTACT_ID"
        const val KEY_LDAP_CONTACT = "ContactDisplayScreen.LDAP_CONTACT"
        const val KEY_NAME = "ContactDisplayScreen.NAME"
        const val KEY_NUMBERS = "ContactDisplayScreen.NUMBERS"

        /**
         * Delegates to the id overload, so an address-book contact travels only as its id.
         */
        fun bundleForAndroidContact(contact: Contact) = bundleForAndroidContact(contact.id)

        fun bundleForAndroidContact(contactId: String) = bundle(Source.Android).apply { putString(KEY_CONTACT_ID, contactId) }

        fun bundleForLdapContact(ldapContact: LdapContact) = bundle(Source.Ldap).apply { putSerializable(KEY_LDAP_CONTACT, ldapContact) }

        fun bundleForGenbandContact(uniqueIdentifier: String) = bundle(Source.Genband).apply { putString(KEY_CONTACT_ID, uniqueIdentifier) }

        /**
         * putStringArrayList takes an ArrayList, so the list is copied into one. For example,
         * ("Front desk", ["100"]) gives SOURCE=Numbers, NAME="Front desk" and NUMBERS=["100"].
         */
        fun bundleForNumbers(name: String, numbers: List<String>) =
            bundle(Source.Numbers).apply { putString(KEY_NAME, name); putStringArrayList(KEY_NUMBERS, ArrayList(numbers)) }

        private fun bundle(source: Source) = Bundle().apply { putSerializable(KEY_SOURCE, source) }
    }
}
