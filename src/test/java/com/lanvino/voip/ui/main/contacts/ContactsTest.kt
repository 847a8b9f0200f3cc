/*
 * Tests the contacts area on the shared graph, backed by an in-memory address book.
 * TestContactsProvider answers contact, phone and phone-lookup queries from a list of triples.
 * setUp registers a fresh one under the contacts authority and grants the contacts permission, and
 * each test appends its contacts before the code under test reads them. ContactsTest covers
 * favorites picked from the address book, the tab list following settings, the actions offered on
 * a number, and the contacts screens with search, roster filters, groups and a directory.
 * Presenters report into one event list, and several tests undo graph-wide settings, accounts or
 * favorites at their end.
 */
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
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootScreen
import com.lanvino.voip.ui.main.im.ConvScreen
import com.lanvino.voip.R
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import com.counterpath.sdk.XmppRosterApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.im.eventually
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList
import xsi.XsiServer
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
    /**
     * Each entry is an id, a display name and its numbers. The list is read on every query, so
     * contacts added later appear on the next query, for example after a change notification.
     */
    val contacts = mutableListOf<Triple<String, String, List<String>>>()

    override fun onCreate() = true
    /**
     * Every query returns a MatrixCursor with exactly the requested columns; the selection string
     * and sort order are ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            // On the phones URI a contact yields one row per number; on any other URI it yields
            // one row with a null number.
            val phones = uri.toString().startsWith(Phone.CONTENT_URI.toString())
            // On the phone-lookup filter URI, only contacts whose numbers include the URI's last
            // segment match.
            val lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
            // Selection args, when given, filter on the contact id by their first value. Example:
            // a contact with id "2" and numbers "200" and "201", queried on the phones URI with
            // args ["2"], gives two rows. On the lookup URI ending in "201" it gives one row, with
            // its number column null.
            for ((id, name, numbers) in contacts.filter { (args == null || it.first == args[0]) && (!lookup || uri.lastPathSegment in it.third) }) {
                for (number in if (phones) numbers else listOf(null))
                    // Any requested column other than id, display name and number gets null.
                    addRow(projection!!.map { mapOf(BaseColumns._ID to id, ContactsContract.Contacts.DISPLAY_NAME to name, Phone.NUMBER to number)[it] })
            }
        }
    /**
     * Writes change nothing: insert gives no URI, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every event from every presenter subscribed to observer lands here, in order; a new list is
     * made for each test.
     */
    private val events = mutableListOf<PresenterEvent>()
    private val observer = object : IPresenterObserver<Any> { override fun onPresenterEventReceived(event: PresenterEvent) { events += event } }
    private lateinit var addressBook: TestContactsProvider

    // the sandbox lays out no views: a view read is laid out here
    private fun <V : View> V.lay() = apply { measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1000, 4000) }

    @Before
    fun setUp() {
        // A new provider per test gives an empty address book in place of the previous test's.
        addressBook = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Granting the contacts permission lets the app's queries reach the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    @Test
    fun addressBookContactsBecomeFavoritesThatAreListedChosenRemovedRestoredAndCleared() {
        addressBook.contacts += Triple("1", "Ann Lee", listOf("100"))
        // The picker reads the address book through the given context.
        val picker = FavoritePickerPresenter().apply { context = app }
        // A test observer on the picker's data; awaitCount(1) blocks until the first emission,
        // made while only the first contact exists.
        val seen = picker.data.test().awaitCount(1)
        // a contact added to the address book shows in the picker
        addressBook.contacts += Triple("2", "Bob Ray", listOf("200", "201"))
        // The change notification on the contacts URI makes the picker query again, and idling the
        // main looper delivers it.
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        shadowOf(app.mainLooper).idle()
        val first = seen.values()[0]
        // The second emission carries both contacts.
        val contacts = seen.awaitCount(2).values().last().items
        seen.dispose() // the graph's address-book stream is shared with the other tests
        assertEquals(listOf("Ann Lee"), first.items.map { it.nameForDisplay.toString() })
        assertEquals(listOf("Ann Lee", "Bob Ray"), contacts.map { it.nameForDisplay.toString() })
        // Ticking both contacts and adding them turns them into favorites; the call reports true.
        picker.adapterState.selectedContacts += contacts
        assertTrue(picker.addSelectedContactsToFavorites())
        // calls and messages name the contact by its number
        assertEquals("Bob Ray", BriaGraph.findContactByNumber("201")?.displayName)
        // A number that is in no contact finds nothing.
        assertEquals(null, BriaGraph.findContactByNumber("300"))

        // The tab presenter reports its events through observer, which the undo below relies on.
        val tab = FavoriteTabPresenter().apply { context = app; subscribe(observer) }
        val items = tab.getData().blockingFirst().items
        assertEquals(listOf("Ann Lee", "Bob Ray"), items.map { it.nameForDisplay.toString() })
        // Items come in name order, so the first favorite is the one-number contact's and the
        // second the two-number contact's.
        val (ann, bob) = items.map { it.favorite }
        // several numbers and no kept choice: the user chooses; a kept choice is the number called from then on
        assertTrue(tab.shouldShowOptionCall(bob))
        assertFalse(tab.shouldShowOptionCall(ann))
        tab.updateFavoriteCallChoice(bob, "201", true)
        // The kept choice is stored as the preferred address of contact 2's favorite.
        assertEquals("201", BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().single { it.contactID == 2 }.preferredAddress)

        // Removing the first favorite leaves only contact 2. The presenter then offers an undo
        // whose event carries the removed item.
        tab.deleteActiveItemFromFavorite(ann)
        assertEquals(listOf(2), BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().map { it.contactID })
        assertEquals(FavoriteTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE, events.last().type)
        // Passing that item back restores both favorites.
        tab.undoFavoriteRemove(events.last().data as com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem)
        assertEquals(setOf(1, 2), BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().map { it.contactID }.toSet())
        // Clearing reports true and leaves the owner with no favorites.
        assertTrue(tab.clearAllFavorites())
        assertTrue(BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().isEmpty())
    }

    @Test
    fun tabsFollowTheSettingsAndANumbersActionsAct() {
        val settings = BriaGraph.settings
        // The tab manager reads the graph's settings, accounts, native contacts, teams and
        // messaging; its last argument is null.
        val tabs = ContactTabManager(app, settings, BriaGraph.accounts, BriaGraph.nativeContacts, BriaGraph.teams, BriaGraph.messagingAndPresence, null)
        // By default the list holds contacts, buddies and favorites, in that order.
        assertEquals(listOf(Tab.CONTACTS, Tab.BUDDIES, Tab.FAVORITES), tabs.allTabList!!.map { it.type })
        settings.set(ESetting.NativeContactsEnabled, false)
        // Turning native contacts off keeps the contacts tab in the list but makes it invisible.
        assertFalse(tabs.allTabList!!.single { it.type == Tab.CONTACTS }.visibility)
        settings.set(ESetting.FeatureTeams, true)
        // The teams feature takes effect when the owner change is signalled: the list is then
        // rebuilt as team and buddies only.
        tabs.onOwnerChanged()
        assertEquals(listOf(Tab.TEAM, Tab.BUDDIES), tabs.allTabList!!.map { it.type })
        settings.set(ESetting.FeatureTeams, false) // the graph's settings outlive the test
        settings.set(ESetting.NativeContactsEnabled, true)

        // without an SMS account a number can only be called; with no account to call from, the user is told why
        val actions = PhoneNumberActionsPresenter().apply { context = app; phoneNumbers = listOf("100"); subscribe(observer) }
        // No SMS account exists here, so call is the only action.
        assertEquals(listOf(PhoneNumberActionsPresenter.Action.Call), actions.items.map { it.action })
        actions.onItemClicked(actions.items.single())
        // single() requires exactly one event so far: the toast that explains the missing account.
        assertEquals(PhoneNumberActionsPresenter.Events.SHOW_TOAST, events.single().type)
    }

    @Test
    fun theFavoritesTabsMenuOpensThePickerWhoseTickedContactIsListedWithTheIndexAboveTenAndRemoved() {
        addressBook.contacts += Triple("3", "Cy Doe", listOf("300"))
        // The controller is kept so the activity can be paused, stopped and destroyed at the end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screens = activity.newScreenManager
        // rows() lays out the list, idling the looper by 50 ms and sleeping between tries, until
        // it has a child or five seconds pass. It returns the list either way.
        fun rows(id: Int) = (screens.findViewById(id) as RecyclerView).also {
            val deadline = System.currentTimeMillis() + 5000
            while (it.lay().childCount == 0 && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        }
        activity.findViewById<View>(R.id.main_navigation_contacts).performClick()
        val root = screens.getScreen(EMainScreenList.CONTACT_ROOT) as ContactRootScreen
        val tabs = root.layout.findViewById<TabLayout>(R.id.contacts_root_screen_tabs)
        root.layout.lay() // the pager makes its tabs' screens as it is laid out
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.tag == Tab.FAVORITES }.select()
        // The add item in the favorites tab's menu opens the picker.
        root.toolbar.menu.performIdentifierAction(R.id.mi_favorites_add, 0)
        // The only contact in the address book is ticked and then added.
        rows(R.id.favorite_picker_list).getChildAt(0).performClick()
        screens.findViewById(R.id.favorite_picker_add)!!.performClick()
        // The favorite is saved for contact 3.
        assertEquals(listOf(3), BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().map { it.contactID })
        // The picker screen has closed, so the manager no longer holds it.
        assertEquals(null, screens.getScreen(EMainScreenList.FAVORITE_PICKER))

        val row = rows(R.id.favorite_tab_list).getChildAt(0)
        assertEquals("Cy Doe", row.findViewById<TextView>(R.id.list_item_title).text.toString())
        // the A–Z index shows above ten favorites
        val indexer = screens.findViewById(R.id.favorite_tab_indexer)!!
        // With one favorite the index stays hidden.
        assertEquals(View.GONE, indexer.visibility)
        (10..19).forEach { addressBook.contacts += Triple("$it", "Name $it", listOf("$it")) }
        // Ten more favorites, added straight through the favorites API, make eleven and bring up
        // the index.
        BriaGraph.favoritesApi.addFavorites((10..19).map { FavoriteDataItem(it, BriaGraph.settings.owner, "Name $it", null, 0, null) })
        eventually { shadowOf(Looper.getMainLooper()).idle(); indexer.visibility == View.VISIBLE }
        // A long click on the first row removes its favorite. Ten remain and the index hides
        // again, so it shows only above ten.
        row.performLongClick()
        eventually { shadowOf(Looper.getMainLooper()).idle(); indexer.visibility == View.GONE }
        assertEquals(10, BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().size)
        // Favorites and the activity are cleared because the graph outlives the test.
        BriaGraph.favoritesApi.clearAllFavorites()
        controller.pause().stop().destroy()
    }

    @Test
    fun anAddressBookContactOpensFromItsTabAndItsNumberIsCalledAndMessaged() {
        // The test phone supplies an account, a remote party and the calls API.
        val t = CallTestPhone()
        BriaGraph.settings.set(ESetting.Sms, true)
        // An SMS account, together with the SMS setting, makes messaging a number possible.
        val alice = t.account("alice", EAccountSetting.IsSMS to true)
        // The remote party answers, so a call made to it becomes the active call.
        val dan = t.remoteParty("dan", answers = true)
        // The contact's number is the user part of the party's address, so calling it reaches that
        // party.
        val number = dan.address.substringBefore('@')
        addressBook.contacts += Triple("6", "Dan Roe", listOf(number))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screens = activity.newScreenManager
        // rows() waits through the test phone's eventually, laying out a screen's list until it
        // has rows.
        fun rows(screen: EMainScreenList, id: Int) = screens.getScreen(screen)!!.layout.findViewById<RecyclerView>(id).run {
            t.eventually({ lay(); (0 until childCount).map(::getChildAt).takeIf { it.isNotEmpty() } })!!
        }
        activity.findViewById<View>(R.id.main_navigation_contacts).performClick()
        screens.getScreen(EMainScreenList.CONTACT_ROOT)!!.layout.lay()
        // Clicking the contact's row opens its display screen.
        rows(EMainScreenList.CONTACT_TAB_SCREEN, R.id.contact_tab_list).single { it.findViewById<TextView>(R.id.list_item_title).text.toString() == "Dan Roe" }.performClick()
        val actions = rows(EMainScreenList.CONTACT_DISPLAY, R.id.list_screen_list)
        // Unlike the tab test, which had no SMS account, both a call and an SMS action are
        // offered.
        assertEquals(listOf(activity.getString(R.string.tCallPhoneNumber, number), activity.getString(R.string.tSendSmsTo, number)),
            actions.map { it.findViewById<TextView>(R.id.phone_number_actions_item_text).text.toString() })

        actions[0].performClick()
        // flush lets the phone process the call; the active call's remote user is then the party's
        // full address.
        t.flush()
        assertEquals(dan.address, t.callsApi.activeCall!!.remoteUser)
        // The call is hung up and flushed before the SMS action is tried.
        t.callsApi.hangup(t.callsApi.activeCall!!.callId)
        t.flush()
        actions[1].performClick()
        // The SMS action opens a conversation screen; the wait ends once its presenter holds
        // conversation data.
        val sms = t.eventually({ (screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen?)?.presenter?.imConversationData })!!
        // The conversation is of SMS type and runs on the SMS account.
        assertEquals(listOf(ChatType.SMS.typeId, alice.userAtDomain), listOf(sms.type, sms.accountId))
        controller.pause().stop().destroy()
        BriaGraph.accounts.deleteAccount(alice) // the graph outlives the test
        t.phone.destroy()
    }

    @Test
    fun theContactsScreensTabsListSearchFilterAndGroup() {
        addressBook.contacts += listOf(Triple("4", "Dan Eve", listOf("400")), Triple("5", "Eli Fox", listOf("500")))
        // a roster with a buddy online in a group and one never seen; an enterprise directory of two
        val settings = BriaGraph.settings
        settings.set(ESetting.ImPresence, true)
        BriaGraph.xmppBuddies // follows the rosters from now on
        // Waits until messaging and presence report enabled before any account is made.
        eventually { BriaGraph.messagingAndPresence.isEnabledStateFlow.value }
        val phone = SipPhoneAndroid(app)
        val accounts = BriaGraph.accounts as Accounts
        // Registration starts with a license checker backed by a new license controller.
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
        // account() fills a generic template of the given type with user, domain, password and
        // directory credentials, and returns the created account.
        fun account(type: EAccountType, user: String) = accounts.createAccount(AccountTemplate("t", settings.getAccountTemplatesProvider().getGenericTemplate(type)!!).apply {
            listOf(EAccountSetting.UserName to user, EAccountSetting.Domain to "example.com", EAccountSetting.Password to "pw",
                EAccountSetting.BwUserName to user, EAccountSetting.BwPassword to "pw").forEach { (setting, value) -> set(setting, value) }
        }).account!!
        // Both XMPP accounts are enabled in the app and in the SDK; the roster below belongs to
        // the first.
        val kim = account(EAccountType.Xmpp, "kim17").also { accounts.enableAccount(it); it.sdkXmppAccount!!.enable() }
        account(EAccountType.Xmpp, "lou17").also { accounts.enableAccount(it); it.sdkXmppAccount!!.enable() }
        // One roster item goes into the group "Team"; the next one is in no group.
        XmppRosterApi.get(kim.sdkXmppAccount!!).addRosterItem("lou17@example.com", "Lou", listOf("Team"))
        XmppRosterApi.get(kim.sdkXmppAccount!!).addRosterItem("max17@example.com", "Max", emptyList())
        // flush lets the SDK process the roster changes.
        phone.flush()
        // A local XSI server with two directory users, each with a number.
        val server = XsiServer.start().apply { addUser("nia17", "pw", "Nia", "Ochoa", "5557100"); addUser("ole17", "pw", "Ole", "Park", "5557200") }
        settings.set(ESetting.BroadWorksXsiServer, server.url)
        // The directory is tied to a SIP account made for its first user.
        settings.set(ESetting.BroadWorksAccountId, account(EAccountType.Sip, "nia17").identifier)
        settings.set(ESetting.BroadWorksEnabled, true)
        // BroadWorks bought, in this test alone: the graph's module asks a paid store instead of the unpaid stand-in
        BroadworksModule::class.java.getDeclaredField("billingCtrl").apply { isAccessible = true }.set(BriaGraph.broadWorksModule,
            object : IBillingCtrlActions { override fun isPurchased(item: EBillingItem) = item == EBillingItem.BroadWorksFeature })
        BriaGraph.broadWorksModule!!.fetchContactData()
        // The wait ends when both directory users are listed.
        eventually { BriaGraph.broadWorksModule!!.getDirectoryDataList().size == 2 }

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screens = activity.newScreenManager
        activity.findViewById<View>(R.id.main_navigation_contacts).performClick()
        val root = screens.getScreen(EMainScreenList.CONTACT_ROOT)!!.layout
        // titles() lays out a tab's list and reads each row's title. A row with no title view, as
        // a group header has, gives its own text. A missing screen gives an empty list.
        fun titles(tab: EMainScreenList) = screens.getScreen(tab)?.layout?.findViewById<RecyclerView>(R.id.contact_tab_list)?.lay()?.run {
            (0 until childCount).map { (getChildAt(it).findViewById(R.id.list_item_title) ?: getChildAt(it) as TextView).text.toString() }
        }.orEmpty()
        // Up to 100 tries idle the looper by 20 ms and sleep 20 ms while the titles differ; the
        // final assertion reports any difference.
        fun assertShows(tab: EMainScreenList, vararg rows: String) {
            repeat(100) { if (titles(tab) != rows.toList()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
            assertEquals(rows.toList(), titles(tab))
        }
        val tabs = root.findViewById<TabLayout>(R.id.contacts_root_screen_tabs)
        // Tabs are found by their tag.
        fun select(tab: Tab) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.tag == tab }.select()
        val search = root.findViewById<CustomSearchView>(R.id.contacts_root_screen_search_view)
        // The search view's first child is its text field.
        val searchText = search.getChildAt(0) as EditText

        assertShows(EMainScreenList.CONTACT_TAB_SCREEN, "Dan Eve", "Eli Fox")
        screens.getScreen(EMainScreenList.CONTACT_ROOT)!!.toolbar.menu.performIdentifierAction(R.id.contact_root_search, 0)
        // The search ignores case: "eli" keeps one contact.
        searchText.setText("eli")
        assertShows(EMainScreenList.CONTACT_TAB_SCREEN, "Eli Fox")
        // Closing the search brings back the whole list.
        search.close()
        assertShows(EMainScreenList.CONTACT_TAB_SCREEN, "Dan Eve", "Eli Fox")

        select(Tab.BUDDIES)
        // Both roster items are listed by name.
        assertShows(EMainScreenList.ROSTER_TAB_SCREEN, "Lou", "Max")
        val spinner = root.findViewById<AppCompatSpinner>(R.id.screen_toolbar_left_spinner).lay()
        spinner.setSelection(1, false) // Online
        // Filtering to online keeps only the buddy in the group.
        assertShows(EMainScreenList.ROSTER_TAB_SCREEN, "Lou")
        screens.getScreen(EMainScreenList.CONTACT_ROOT)!!.toolbar.menu.performIdentifierAction(R.id.contact_switcher, 0)
        // The switcher menu item groups the roster, so a group header comes before its buddy.
        assertShows(EMainScreenList.ROSTER_TAB_SCREEN, "Team", "Lou")
        spinner.setSelection(0, false) // All
        // With all buddies shown, grouping adds a no-group header before the other buddy.
        assertShows(EMainScreenList.ROSTER_TAB_SCREEN, "Team", "Lou", activity.getString(R.string.tNoGroup), "Max")

        // the directory's tab opens the search at once, with the text searched last
        select(Tab.BROADWORKS)
        // Before any text is typed, the directory tab lists nothing.
        assertShows(EMainScreenList.BROADWORKS_TAB_SCREEN)
        searchText.setText("park")
        assertShows(EMainScreenList.BROADWORKS_TAB_SCREEN, "Ole Park")
        // The search view's second child clears the text, and an empty search lists the whole
        // directory.
        search.getChildAt(1).performClick() // clear
        assertShows(EMainScreenList.BROADWORKS_TAB_SCREEN, "Nia Ochoa", "Ole Park")

        // a directory entry shows the actions on its numbers; back returns to the contacts, whose buddy opens its conversation
        fun tap(tab: EMainScreenList, title: String) {
            // tap() waits until the title is listed, then clicks the only row that has it.
            repeat(100) { if (title !in titles(tab)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
            screens.getScreen(tab)!!.layout.findViewById<RecyclerView>(R.id.contact_tab_list).lay().run {
                (0 until childCount).map(::getChildAt).single { it.findViewById<TextView>(R.id.list_item_title)?.text.toString() == title }
            }.performClick()
        }
        tap(EMainScreenList.BROADWORKS_TAB_SCREEN, "Ole Park")
        val display = screens.getScreen(EMainScreenList.CONTACT_DISPLAY)!!
        assertEquals("Ole Park", display.toolbar.title.toString())
        // The directory entry offers only a call on its number.
        assertEquals(listOf(activity.getString(R.string.tCallPhoneNumber, "5557200")), display.layout.findViewById<RecyclerView>(R.id.list_screen_list).lay().run {
            (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.phone_number_actions_item_text).text.toString() }
        })
        activity.onBackPressed()
        // After going back, the tabs are looked up again from the root screen.
        val buddies = screens.getScreen(EMainScreenList.CONTACT_ROOT)!!.layout.findViewById<TabLayout>(R.id.contacts_root_screen_tabs)
        (0 until buddies.tabCount).map { buddies.getTabAt(it)!! }.single { it.tag == Tab.BUDDIES }.select()
        tap(EMainScreenList.ROSTER_TAB_SCREEN, "Lou")
        val conversation = screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
        // The conversation is ready once its participants end with the buddy's address.
        eventually { shadowOf(Looper.getMainLooper()).idle(); conversation.presenter.imConversationData?.participants?.endsWith("|lou17@example.com") == true }
        activity.finish()
        controller.pause().stop().destroy()
        // The directory is switched off and the server and phone are stopped, because the graph
        // outlives the test.
        settings.set(ESetting.BroadWorksEnabled, false)
        server.stop()
        phone.destroy()
    }
}
