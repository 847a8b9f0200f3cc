/*
 * Builds and keeps the ordered list of contact-screen tabs. Feature flags decide which tabs exist,
 * and settings, accounts and SIP registration decide which are visible. The constructor builds the
 * list and then attaches observers for settings, the settings owner and account state. A settings
 * change or a SIP channel change flips the visibility of single tabs and emits the active tab on
 * updateTabVisibilityObservable. An owner change rebuilds the whole list and signals
 * reInitTabObservable. The active tab starts as the first built tab and can be switched by tab
 * type.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.nativecontacts.NativeContacts
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabItem
import com.lanvino.voip.ui.main.misc.EMainScreenList.BROADWORKS_TAB_SCREEN
import com.lanvino.voip.ui.main.misc.EMainScreenList.CONTACT_TAB_SCREEN
import com.lanvino.voip.ui.main.misc.EMainScreenList.FAVORITE_TAB_SCREEN
import com.lanvino.voip.ui.main.misc.EMainScreenList.FRIEND_TAB_SCREEN
import com.lanvino.voip.ui.main.misc.EMainScreenList.GENBAND_DIRECTORY_TAB_SCREEN
import com.lanvino.voip.ui.main.misc.EMainScreenList.LDAP_TAB_SCREEN
import com.lanvino.voip.ui.main.misc.EMainScreenList.ROSTER_TAB_SCREEN
import com.lanvino.voip.ui.main.misc.EMainScreenList.TEAMS_TAB_SCREEN
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.EnumSet

class ContactTabManager(
    private val context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val nativeContacts: NativeContacts,
    private val teams: TeamsModule,
    private val messageAndPresence: MessagingAndPresence,
    private val broadworksModule: BroadworksModule?,
) : ISettingsObserver, ISettingsOwnerObserver, IAccountObserver {
    /**
     * Assigned by initializeTabs to the first tab on every rebuild, so reading it before the first
     * initializeTabs would throw.
     */
    private lateinit var mActiveTabItem: ContactTabItem
    /**
     * toSerialized lets observer callbacks on different threads call onNext without overlapping
     * emissions. A PublishSubject keeps no value, so subscribers only see changes made after they
     * subscribe.
     */
    private val updateTabVisibility: Subject<ContactTabItem> = PublishSubject.create<ContactTabItem>().toSerialized()
    val updateTabVisibilityObservable: Observable<ContactTabItem>
        get() = updateTabVisibility.hide()

    /**
     * Emits once at the end of each initializeTabs, after the list has been fully rebuilt.
     */
    private val reInitTabUpdate: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()
    val reInitTabObservable: Observable<GenericSignal>
        get() = reInitTabUpdate.hide()

    enum class Tab {
        TEAM,
        CONTACTS,
        BUDDIES,
        FRIENDS,
        FAVORITES,
        LDAP,
        DIRECTORY,
        BROADWORKS,
    }

    private val mObservedSettings = EnumSet.of(
        ESetting.FeatureImps,
        ESetting.ImPresence,
        ESetting.LdapEnabled,
        ESetting.FeatureNativeContacts,
        ESetting.NativeContactsEnabled,
    )

    private var mTabList: ArrayList<ContactTabItem>? = ArrayList()

    /**
     * The tabs are built before any observer is attached, so every callback that reads
     * activeTabItem finds it set.
     */
    init {
        initializeTabs()
        settings.attachWeakObserver(this, mObservedSettings)
        settings.attachWeakOwnerObserver(this)
        accounts.attachStateObserver(this)
    }

    @Synchronized
    fun initializeTabs() {
        // The list is cleared in place and refilled in a fixed order: Team, Contacts, Friends and
        // Directory or Buddies, Broadworks or LDAP, then Favorites.
        mTabList?.clear()
        if (teams.featureEnabled) {
            val team = ContactTabItem(
                Tab.TEAM,
                R.string.tSwitchToTeamTab,
                true,
                screen = TEAMS_TAB_SCREEN,
                visibility = calculateForTeamsTabVisibility(),
                drawable = R.drawable.contacts_screen_tab_team,
            )
            mTabList?.add(team)
        }
        if (nativeContacts.enabled) {
            val contact = ContactTabItem(
                Tab.CONTACTS,
                R.string.tSwitchToContacts,
                screen = CONTACT_TAB_SCREEN,
                drawable = if (teams.featureEnabled) R.drawable.team_tab_contact_selector else 0,
            )
            mTabList?.add(contact)
        }
        if (isGenbandFeature()) {
            val friend = ContactTabItem(
                Tab.FRIENDS,
                R.string.tSwitchToBuddies,
                true,
                screen = FRIEND_TAB_SCREEN,
            )
            mTabList?.add(friend)
            // The Directory tab's visibility reflects the SIP account's registration at build time
            // only. onChannelStateChanged keeps it current afterwards.
            val account = accounts.getAccount(AccountsFilter.SIP)
            val genbandDirectory = ContactTabItem(
                Tab.DIRECTORY,
                R.string.tDirectory,
                screen = GENBAND_DIRECTORY_TAB_SCREEN,
                searchEnabled = true,
                searchRequired = true,
                visibility = account?.state == ERegistrationState.Registered,
            )
            mTabList?.add(genbandDirectory)
        }
        // This is the opposite branch of the Genband check, so each build adds either Friends and
        // Directory or Buddies.
        if (!isGenbandFeature()) {
            val buddies = ContactTabItem(
                Tab.BUDDIES,
                R.string.tSwitchToBuddies,
                screen = ROSTER_TAB_SCREEN,
                visibility = calculateForBuddyTabVisibility(messageAndPresence),
                drawable = if (teams.featureEnabled) R.drawable.team_tab_buddies_selector else 0,
            )
            mTabList?.add(buddies)
        }
        // Broadworks wins over LDAP, so at most one of the two tabs exists. For example, with
        // Broadworks full enabled and LDAP on, only BROADWORKS is added.
        if (broadworksModule != null && broadworksModule.isBroadworksFullEnabled) {
            val broadWorsItem = ContactTabItem(
                Tab.BROADWORKS,
                R.string.tDirectory,
                true,
                screen = BROADWORKS_TAB_SCREEN,
                visibility = broadworksModule.isBroadworksFullEnabled,
                searchEnabled = true,
            )
            mTabList?.add(broadWorsItem)
        } else if (isLdapFeature()) {
            val broadWorsItem = ContactTabItem(
                Tab.LDAP,
                R.string.tDirectory,
                true,
                screen = LDAP_TAB_SCREEN,
                visibility = isLdapFeature(),
                searchEnabled = true,
                searchRequired = false,
            )
            mTabList?.add(broadWorsItem)
        }
        if (nativeContacts.enabled) {
            val favorite = ContactTabItem(
                Tab.FAVORITES,
                R.string.tFavorites,
                false,
                screen = FAVORITE_TAB_SCREEN,
                drawable = if (teams.featureEnabled) R.drawable.team_tab_favorite_selector else 0,
            )
            mTabList?.add(favorite)
        }
        // first() needs a non-empty list, and the Genband and non-Genband branches each add a tab.
        // Each rebuild resets the active tab to the first one and drops the previous selection.
        mActiveTabItem = mTabList!!.first()
        reInitTabUpdate.onNext(GenericSignal)
    }

    /**
     * Returns a fresh list, but the items are the same objects, so visibility changes show through
     * the copy.
     */
    val allTabList: ArrayList<ContactTabItem>?
        @Synchronized get() = mTabList?.let { ArrayList(it) }

    /**
     * If no tab has the given type, the active tab stays unchanged.
     */
    @Synchronized
    fun setActiveTabItem(activeTab: Tab) {
        for (tabItem in mTabList ?: listOf()) {
            if (tabItem.type == activeTab) {
                mActiveTabItem = tabItem
            }
        }
    }

    /**
     * Only a true argument switches the tab: to Friends under Genband, otherwise to Buddies. False
     * does nothing.
     */
    @Synchronized
    fun setActiveTabItem(showBuddyRequests: Boolean) {
        if (showBuddyRequests) {
            if (isGenbandFeature()) {
                setActiveTabItem(Tab.FRIENDS)
            } else {
                setActiveTabItem(Tab.BUDDIES)
            }
        }
    }

    @get:Synchronized
    val activeTabItem: ContactTabItem
        get() = mActiveTabItem

    /**
     * Reads through Settings.get(context) rather than the injected settings. Both the feature flag
     * and the user toggle must be on.
     */
    private fun isLdapFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureLdap) && Settings.get(context).getBool(ESetting.LdapEnabled)
    }

    private fun isGenbandFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureGenband)
    }

    /**
     * Iterates a copy of the list but mutates the shared items, so the change lands in mTabList. A
     * type with no tab does nothing. No event is emitted; callers emit afterwards.
     */
    @Synchronized
    fun setTabVisibility(
        type: Tab,
        value: Boolean,
    ) {
        for (tab in allTabList!!) {
            if (tab.type == type) {
                tab.visibility = value
            }
        }
    }

    /**
     * True only when Teams is enabled, IM presence is on and at least one XMPP account is
     * hardwired. A missing Hardwired value counts as false.
     */
    fun calculateForTeamsTabVisibility(): Boolean {
        val isImFeature = settings.getBool(ESetting.ImPresence)
        val accounts = accounts.getAccounts(AccountsFilter.XMPP)
        val availableXmppAccount = accounts.filter { acc ->
            acc.getBool(EAccountSetting.Hardwired) ?: false
        }.any()
        return teams.featureEnabled && availableXmppAccount && isImFeature
    }

    /**
     * With Teams off, the result is just isIMEnabled. With Teams on, for example: IM enabled, one
     * hardwired XMPP account and no SIP IM accounts gives false. Adding a second XMPP account or a
     * SIP IM/presence account gives true.
     */
    fun calculateForBuddyTabVisibility(messageAndPresence: MessagingAndPresence): Boolean {
        val isImFeature = messageAndPresence.isIMEnabled
        return if (teams.featureEnabled) {
            val accounts = accounts.getAccounts(AccountsFilter.XMPP)

            // Buddies come from XMPP accounts other than a single hardwired one, or from SIP accounts with IM/presence
            val isOnlyHardwired = accounts.size == 1 && accounts[0].getBool(EAccountSetting.Hardwired) == true
            // any() makes zero XMPP accounts count as no buddies from XMPP.
            val buddiesEnabled = !isOnlyHardwired && accounts.any()

            val sipAccounts = this.accounts.getAccounts { acc -> isSipImPresenceAccount(acc) }
            val hasSipAccounts: Boolean = sipAccounts.any()
            isImFeature && (buddiesEnabled || hasSipAccounts)
        } else {
            isImFeature
        }
    }

    private fun isSipImPresenceAccount(acc: Account) =
        acc.type == EAccountType.Sip && acc.getBool(EAccountSetting.IsIMPresence)

    /**
     * Each matching group recomputes and emits on its own, so one change touching several groups
     * emits several times. The emitted value is the active tab, not the changed one.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)) {
            setTabVisibility(
                Tab.BUDDIES,
                calculateForBuddyTabVisibility(messageAndPresence),
            )
            setTabVisibility(
                Tab.TEAM,
                calculateForTeamsTabVisibility(),
            )
            updateTabVisibility.onNext(activeTabItem)
        }
        if (changedSettings.contains(ESetting.LdapEnabled)) {
            setTabVisibility(Tab.LDAP, isLdapFeature())
            updateTabVisibility.onNext(activeTabItem)
        }
        if (changedSettings.contains(ESetting.FeatureNativeContacts) ||
            changedSettings.contains(
                ESetting.NativeContactsEnabled,
            )
        ) {
            // The Contacts tab is only created when native contacts were enabled at build time.
            // Turning them on later, without a rebuild, finds no tab to show.
            setTabVisibility(Tab.CONTACTS, nativeContacts.enabled)
            updateTabVisibility.onNext(activeTabItem)
        }
    }

    override fun onChannelStateChanged(
        acc: Account,
        channelID: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState,
    ) {
        // Only the SIP channel of SIP accounts, under Genband, drives the Directory tab.
        if (isGenbandFeature() && acc.type == EAccountType.Sip && channelID.channel == ERegistrationChannel.Sip) {
            // Identity comparison against the enum constant. Any other state, including
            // intermediate ones, hides Directory.
            if (state === ESipRegistrationState.Registered) {
                setTabVisibility(Tab.DIRECTORY, true)
            } else {
                setTabVisibility(Tab.DIRECTORY, false)
            }
        }
        // Emits for every channel change, including ones that changed no visibility.
        updateTabVisibility.onNext(activeTabItem)
    }

    override fun onStateChanged(
        account: Account,
        state: ERegistrationState,
    ) {
    }

    override fun onUpdateRequested(
        account: Account,
        updatedSettings: Set<EAccountSetting>,
    ) {
    }

    /**
     * A settings owner change can alter feature flags, so the full rebuild re-evaluates which tabs
     * exist, resets visibility and resets the active tab.
     */
    override fun onOwnerChanged() {
        initializeTabs()
    }

    /**
     * Screens come in tab order and include hidden tabs, so indexes match positions in allTabList.
     */
    @Synchronized
    fun getTabsScreen(): Array<IScreenEnum> {
        val data = arrayListOf<IScreenEnum>()
        for (tab in allTabList!!) {
            data.add(tab.screen)
        }
        return data.toTypedArray()
    }

    /**
     * Returns -1 when the screen belongs to no tab. Hidden tabs still count toward the index.
     */
    fun findIndex(screen: IScreenEnum): Int = getTabsScreen().indexOf(screen)
}
