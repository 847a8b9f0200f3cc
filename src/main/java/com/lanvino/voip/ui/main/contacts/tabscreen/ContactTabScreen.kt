/*
 * The address-book tab. ContactTabPresenter combines the repository's contacts with the search
 * text into shown, the filtered contacts paired with their letter sections, and rows turns those
 * contacts into rows that open the contact display. The screen sends shown's sections to the A–Z
 * indexer, and the base class shows the rows; both are subscribed on start.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.net.Uri
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.Avatar
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.rxkotlin.Flowables

/** The address-book tab: the contacts of the address book by name, with the A–Z index; the search narrows them by name. */
class ContactTabScreen : ContactListTabScreen<ContactTabPresenter>() {
    private val indexer: IndexLettersAZ get() = layout.findViewById(R.id.contact_tab_indexer)

    override fun getPresenterClass() = ContactTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSwitchToContacts)

    override val rowOpens = EMainScreenList.CONTACT_DISPLAY

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        // super.onCreate sets the list's LinearLayoutManager, so this cast only works after that
        // call.
        indexer.setRecyclerLayoutManager(list.layoutManager as LinearLayoutManager)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // The indexer's clusters update whenever the contacts or the search text change.
        presenter.shown.subscribeOnStart(mStartStopDisposables) { indexer.updateClusters(it.second.clusters) }
    }
}

/**
 * For an empty query the book's own sections are used. Otherwise the case-insensitive filter (for
 * example "an" keeps Anna and Dan) rebuilds the sections from the kept contacts' sort names, so
 * the index letters match the rows shown.
 */
class ContactTabPresenter : ContactListTabPresenter() {
    /** The contacts whose name holds the search text, and their letter sections. */
    val shown = Flowables.combineLatest(BriaGraph.androidContactsRepository.contactsFlowable, search) { book, query ->
        if (query.isEmpty()) book.contactsList to book.sections
        else book.contactsList.filter { it.nameForDisplay.contains(query, true) }.let { it to Sections(it.map(AndroidContact::nameForSorting)) }
    }

    override val rows = shown.map { (contacts, _) ->
        contacts.map {
            // A contact without an avatar URI gets Avatar.None.
            ContactTabRow(it.nameForDisplay.toString(), it.avatarUri?.let { uri -> Avatar.Uri(Uri.parse(uri)) } ?: Avatar.None,
                bundle = ContactDisplayScreen.bundleForAndroidContact(it.contactId))
        }
    }
}
