package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.RuntimeEnvironment
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.ui.shared.pickers.FavoritePickerPresenter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.uiframework.screens.TestActivity
import com.lanvino.voip.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The address book of a test: contacts (id, name, numbers) as the contacts provider serves their rows and numbers. */
class TestContactsProvider : ContentProvider() {
    val contacts = mutableListOf<Triple<String, String, List<String>>>()

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            val phones = uri.toString().startsWith(Phone.CONTENT_URI.toString())
            val lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
            for ((id, name, numbers) in contacts.filter { (args == null || it.first == args[0]) && (!lookup || uri.lastPathSegment in it.third) }) {
                for (number in if (phones) numbers else listOf(null))
                    addRow(projection!!.map { mapOf(BaseColumns._ID to id, ContactsContract.Contacts.DISPLAY_NAME to name, Phone.NUMBER to number)[it] })
            }
        }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<PresenterEvent>()
    private val observer = object : IPresenterObserver<Any> { override fun onPresenterEvent2(event: PresenterEvent) { events += event } }
    private lateinit var addressBook: TestContactsProvider

    @Before
    fun setUp() {
        addressBook = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    @Test
    fun addressBookContactsBecomeFavoritesThatAreListedChosenRemovedRestoredAndCleared() {
        addressBook.contacts += Triple("1", "Ann Lee", listOf("100"))
        val picker = FavoritePickerPresenter().apply { context = app }
        val seen = picker.data.test().awaitCount(1)
        // a contact added to the address book shows in the picker
        addressBook.contacts += Triple("2", "Bob Ray", listOf("200", "201"))
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        shadowOf(app.mainLooper).idle()
        val first = seen.values()[0]
        val contacts = seen.awaitCount(2).values().last().items
        seen.dispose() // the graph's address-book stream is shared with the other tests
        assertEquals(listOf("Ann Lee"), first.items.map { it.nameForDisplay.toString() })
        assertEquals(listOf("Ann Lee", "Bob Ray"), contacts.map { it.nameForDisplay.toString() })
        picker.adapterState.selectedContacts += contacts
        assertTrue(picker.addSelectedContactsToFavorites())
        // calls and messages name the contact by its number
        assertEquals("Bob Ray", BriaGraph.findContactByNumber("201")?.displayName)
        assertEquals(null, BriaGraph.findContactByNumber("300"))

        val tab = FavoriteTabPresenter().apply { context = app; subscribe(observer) }
        val items = tab.getData().blockingFirst().items
        assertEquals(listOf("Ann Lee", "Bob Ray"), items.map { it.nameForDisplay.toString() })
        val (ann, bob) = items.map { it.favorite }
        // several numbers and no kept choice: the user chooses; a kept choice is the number called from then on
        assertTrue(tab.shouldShowOptionCall(bob))
        assertFalse(tab.shouldShowOptionCall(ann))
        tab.updateFavoriteCallChoice(bob, "201", true)
        assertEquals("201", BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().single { it.contactID == 2 }.preferredAddress)

        tab.deleteActiveItemFromFavorite(ann)
        assertEquals(listOf(2), BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().map { it.contactID })
        assertEquals(FavoriteTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE, events.last().type)
        tab.undoFavoriteRemove(events.last().data as com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem)
        assertEquals(setOf(1, 2), BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().map { it.contactID }.toSet())
        assertTrue(tab.clearAllFavorites())
        assertTrue(BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().isEmpty())
    }

    @Test
    fun tabsFollowTheSettingsAndANumbersActionsAct() {
        val settings = BriaGraph.settings
        val tabs = ContactTabManager(app, settings, BriaGraph.accounts, BriaGraph.nativeContacts, BriaGraph.teams, BriaGraph.messagingAndPresence, null)
        assertEquals(listOf(Tab.CONTACTS, Tab.BUDDIES, Tab.FAVORITES), tabs.allTabList!!.map { it.type })
        settings.set(ESetting.NativeContactsEnabled, false)
        assertFalse(tabs.allTabList!!.single { it.type == Tab.CONTACTS }.visibility)
        settings.set(ESetting.FeatureTeams, true)
        tabs.onOwnerChanged()
        assertEquals(listOf(Tab.TEAM, Tab.BUDDIES), tabs.allTabList!!.map { it.type })
        settings.set(ESetting.FeatureTeams, false) // the graph's settings outlive the test
        settings.set(ESetting.NativeContactsEnabled, true)

        // without an SMS account a number can only be called; with no account to call from, the user is told why
        val actions = PhoneNumberActionsPresenter().apply { context = app; phoneNumber = "100"; subscribe(observer) }
        assertEquals(listOf(PhoneNumberActionsPresenter.Action.Call), actions.items.map { it.action })
        actions.onItemClicked(actions.items.single())
        assertEquals(PhoneNumberActionsPresenter.Events.SHOW_TOAST, events.single().type)
    }

    @Test
    fun thePickerAddsTheTickedContactAndTheFavoritesScreenListsAndRemovesIt() {
        addressBook.contacts += Triple("3", "Cy Doe", listOf("300"))
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val flow = controller.get().newScreenManager.coordinator!!.flow()
        fun list(id: Int) = controller.get().findViewById<RecyclerView>(id).also {
            val deadline = System.currentTimeMillis() + 5000
            while (it.childCount == 0 && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        }
        flow.goTo(EContactsTestScreen.PICKER)
        list(R.id.favorite_picker_list).getChildAt(0).performClick()
        controller.get().findViewById<View>(R.id.favorite_picker_add).performClick()
        assertEquals(listOf(3), BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().map { it.contactID })

        flow.goTo(EContactsTestScreen.FAVORITES)
        val row = list(R.id.favorite_tab_list).getChildAt(0)
        assertEquals("Cy Doe", row.findViewById<TextView>(R.id.list_item_title).text.toString())
        row.performLongClick()
        assertTrue(BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().isEmpty())
        controller.get().finish()
        controller.pause().stop().destroy()
    }
}
