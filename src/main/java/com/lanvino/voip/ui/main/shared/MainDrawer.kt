/*
 * Drives the app's navigation drawer. Its header shows the avatar, name and presence of one
 * selected IM-capable account above a collapsible list for switching accounts, and its menu holds
 * settings, log-out, exit and configurable web-link items. onCreate must run first: it binds every
 * lateinit view and the adapter, sets menu visibility once, fills the account list and installs
 * the listeners. onStart then collects three flows in the caller's scope: account, buddy and IM
 * changes rebuild the list and header, presence changes update the icon and note, and
 * settings-badge changes update the settings item. The selected account sits in the companion
 * object, so every instance shares it.
 */
package com.lanvino.voip.ui.main.shared

import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.SettingsBadge
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.PresenceChangePresenter
import com.lanvino.voip.ui.main.shared.IDrawerNavigationEvents.DrawerMenuItem
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.rx2.asFlow

class MainDrawer {

    /**
     * These graph lookups are getters, so each access reads the current BriaGraph value instead of
     * one cached at construction.
     */
    private val settings get() = BriaGraph.settings

    private val accounts get() = BriaGraph.accounts
    /**
     * Rebuilt in place by updateAccountList. AccountsAdapter reads rows from this same list object
     * by position, so it must stay in step with the adapter's notifications.
     */
    private val accountList = mutableListOf<Account>()
    private val sipBuddies get() = BriaGraph.sipBuddies

    private val accountsFlowable get() = BriaGraph.accountsFlowable

    private val messagingAndPresence get() = BriaGraph.messagingAndPresence
    private val ownPresenceManager get() = BriaGraph.ownPresenceManager
    private val xmppBuddies get() = BriaGraph.xmppBuddies

    private val imStatusChangePresenterEditabilityDecider get() = BriaSipGraph.imStatusChangePresenterEditabilityDecider

    private val settingsBadge get() = BriaGraph.settingsBadge

    private val guiVisibilityStore get() = BriaGraph.guiVisibilityStore
    private val pushToTalk get() = BriaGraph.pushToTalk

    /**
     * Derived from drawer, so it only works after onCreate has assigned the layout.
     */
    private val context get() = drawer.context

    private lateinit var eventHandler: IDrawerNavigationEvents

    private lateinit var drawer: DrawerLayout
    private lateinit var navigation: NavigationView
    private lateinit var accountListRecycler: RecyclerView
    private lateinit var headerView: View
    private lateinit var avatar: ImageView
    private lateinit var presenceIconView: ImageView
    private lateinit var ownName: TextView
    lateinit var presenceNote: TextView
    private lateinit var arrow: ImageButton
    private lateinit var adapter: AccountsAdapter
    private val menu get() = navigation.menu
    /**
     * Looked up on each access. The badge views below are searched inside this item's action view
     * and are null when it has no action view.
     */
    private val settingsMenuItem get() = menu.findItem(R.id.default_menu_settings)
    private val settingsMenuItemActionView get() = settingsMenuItem.actionView
    private val settingsMenuItemBadgeIcon get() = settingsMenuItemActionView?.findViewById<ImageView>(R.id.drawer_setting_item_badge_icon)
    private val settingsMenuItemBadgeText get() = settingsMenuItemActionView?.findViewById<TextView>(R.id.drawer_setting_item_badge_text)

    /**
     * The extra item is assigned in loadMenuExtraItemWebLink. The three link items are assigned
     * only in loadMenuItemsOpenLinks, which onCreate calls only when FeatureCustomWebTabs is on.
     */
    lateinit var menuLinkExtraItem: MenuItem
    lateinit var menuLinkItemOne: MenuItem
    lateinit var menuLinkItemTwo: MenuItem
    lateinit var menuLinkItemThree: MenuItem

    // Emits whenever accounts, buddies or the messaging/presence enablement change
    private val buddiesAndPresenceFlow =
            combine(
                    combine(
                            combine(
                                    accountsFlowable.stateFlow,
                                    xmppBuddies.buddiesFlowable.asFlow()
                            ) { future, accounts -> Unit },
                            sipBuddies.buddiesFlowable.asFlow()
                    ) { future, accounts -> Unit },
                    messagingAndPresence.isEnabledStateFlow
            ) { future, accounts -> Unit }

    /**
     * The adapter is attached before updateAccountList, which notifies it. openAccountList is
     * applied after that call, so the collapse it does for one or zero accounts cannot undo the
     * requested expansion. Listeners are set last, once every view is bound.
     */
    fun onCreate(drawerLayout: DrawerLayout, eventHandler: IDrawerNavigationEvents, openAccountList: Boolean) {
        this.drawer = drawerLayout
        this.navigation = drawerLayout.findViewById(R.id.main_drawer_navigation_view)
        this.eventHandler = eventHandler
        headerView = navigation.getHeaderView(0)

        avatar = headerView.findViewById(R.id.avatar_icon)
        presenceIconView = headerView.findViewById(R.id.presence_icon)
        ownName = headerView.findViewById(R.id.header_navigation_drawer_own_name)
        presenceNote = headerView.findViewById(R.id.header_navigation_drawer_own_presence_note)
        arrow = headerView.findViewById(R.id.header_navigation_drawer_arrow)
        accountListRecycler = headerView.findViewById(R.id.header_navigation_drawer_account_list)

        accountListRecycler.layoutManager = ScrollLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = AccountsAdapter()
        accountListRecycler.adapter = adapter

        // These menu visibilities are decided once here and are not re-evaluated when settings
        // later change.
        settingsMenuItem?.isVisible = isSettingsMenuItemVisible()
        menu.findItem(R.id.default_menu_logout)?.isVisible = isLogOutAllowed()
        menu.findItem(R.id.default_menu_exit)?.isVisible = isExitMenuItemVisible()

        updateAccountList()

        if (openAccountList) showAccountList(true)

        updateHeaderVisibility()
        setListeners()
        loadMenuExtraItemWebLink()
        if (settings.getBool(ESetting.FeatureCustomWebTabs)) {
            loadMenuItemsOpenLinks()
        }
    }

    /**
     * The extra item is configured only when WebUrl is non-empty and no CustomWebTabs are
     * configured, so custom tabs take precedence. Otherwise the item keeps the visibility from the
     * menu resource.
     */
    private fun loadMenuExtraItemWebLink() {
        menuLinkExtraItem = menu.findItem(R.id.default_webview_extra_item)
        if (!settings.getStr(ESetting.WebUrl).isNullOrEmpty()) {
            val list = settings.getList(ESetting.CustomWebTabs, CustomWebTab::class.java)
            if (list.isNullOrEmpty()) {
                menuLinkExtraItem.isVisible = true
                menuLinkExtraItem.setIcon(R.drawable.more_about)
                menuLinkExtraItem.title = getExtraItemName()
            }
        }
    }

    /**
     * Entries 0, 1 and 2 of CustomWebTabs map to three fixed menu items, and later entries are
     * ignored. A missing or disabled entry leaves its item as the menu resource defined it. An
     * icon name is looked up as a drawable in the app package, and an empty name falls back to
     * more_about.
     */
    private fun loadMenuItemsOpenLinks() {

        menuLinkItemOne = menu.findItem(R.id.default_webview_link_one)
        menuLinkItemTwo = menu.findItem(R.id.default_webview_link_two)
        menuLinkItemThree = menu.findItem(R.id.default_webview_link_three)

        val list = settings.getList(ESetting.CustomWebTabs, CustomWebTab::class.java)
        // With no tabs configured, all three items keep their resource defaults.
        if (list.isNullOrEmpty()) return

        val linkOne = list.getOrNull(0)
        val linkTwo = list.getOrNull(1)
        val linkThree = list.getOrNull(2)

        if (linkOne != null && linkOne.enabled) {
            val icon = if (!linkOne.icon.isNullOrEmpty()) {
                context.resources.getIdentifier(linkOne.icon, "drawable", context.packageName)
            } else {
                R.drawable.more_about
            }
            menuLinkItemOne.isVisible = true
            menuLinkItemOne.setIcon(icon)
            menuLinkItemOne.title = linkOne.title
        }

        if (linkTwo != null && linkTwo.enabled) {
            val icon = if (!linkTwo.icon.isNullOrEmpty()) {
                context.resources.getIdentifier(linkTwo.icon, "drawable", context.packageName)
            } else {
                R.drawable.more_about
            }
            menuLinkItemTwo.isVisible = true
            menuLinkItemTwo.setIcon(icon)
            menuLinkItemTwo.title = linkTwo.title
        }
        if (linkThree != null && linkThree.enabled) {
            val icon = if (!linkThree.icon.isNullOrEmpty()) {
                context.resources.getIdentifier(linkThree.icon, "drawable", context.packageName)
            } else {
                R.drawable.more_about
            }
            menuLinkItemThree.isVisible = true
            menuLinkItemThree.setIcon(icon)
            menuLinkItemThree.title = linkThree.title
        }
    }

    /**
     * Each collection is started through collectOnStart in the given scope. Every emission of the
     * combined account flow rebuilds both the account list and the header visibility.
     */
    fun onStart(startStopScope: CoroutineScope) {
        buddiesAndPresenceFlow.collectOnStart(startStopScope) {
            updateAccountList()
            updateHeaderVisibility()
        }

        // The icon and the note are shown or hidden together, following whether messaging and
        // presence are enabled.
        presenceFlow.collectOnStart(startStopScope) {
            presenceIconView.isVisible = it.presenceVisible
            presenceIconView.setImageResource(it.presenceIcon)
            presenceIconView.contentDescription = context.getString(it.presenceIconContentDescription)
            presenceNote.isVisible = it.presenceVisible
            presenceNote.text = it.presenceNote
        }

        // Both badge views start hidden, so nothing shows before the first descriptor arrives.
        settingsMenuItemBadgeIcon?.isVisible = false
        settingsMenuItemBadgeText?.isVisible = false
        // At most one badge view is visible per descriptor. For a Text descriptor, the icon view
        // is hidden, its image is set to resource 0 and its description is nulled, while the text
        // view shows the text. Any other descriptor type hides both views.
        settingsBadge.flow.collectOnStart(startStopScope) { descriptor ->
            settingsMenuItemBadgeIcon?.run {
                val isIcon = descriptor is SettingsBadge.Descriptor.Icon
                isVisible = isIcon
                val icon = descriptor as? SettingsBadge.Descriptor.Icon
                setImageResource(icon?.icon ?: 0)
                contentDescription = icon?.contentDescription
            }
            settingsMenuItemBadgeText?.run {
                val isText = descriptor is SettingsBadge.Descriptor.Text
                isVisible = isText
                val text = descriptor as? SettingsBadge.Descriptor.Text
                setText(text?.text)
                contentDescription = text?.contentDescription
            }
        }
    }

    /**
     * The tab list is read once here, so link clicks use the configuration as it was when the
     * listeners were set. Every selection, including an unmatched id, closes the drawer without
     * animation and returns true.
     */
    private fun setListeners() {
        val list = settings.getList(ESetting.CustomWebTabs, CustomWebTab::class.java)
        navigation.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.default_menu_exit -> {
                    Log.i(TAG, "Shutting down!")
                    eventHandler.onMenuItemClick(DrawerMenuItem.EXIT)
                }

                R.id.default_menu_logout -> {
                    Log.i(TAG, "Logging out!")
                    eventHandler.onMenuItemClick(DrawerMenuItem.LOG_OUT)
                }

                R.id.default_menu_settings -> {
                    Log.i(TAG, "Settings")
                    eventHandler.onMenuItemClick(DrawerMenuItem.SETTINGS)

                }
                R.id.default_webview_link_one -> {
                    android.util.Log.i(TAG, "WebView link One")
                    // The tab is null when the list is null or has no entry at this index, and it
                    // is forwarded as is.
                    val tab = list?.getOrNull(0)
                    eventHandler.onMenuItemClick(DrawerMenuItem.WEBVIEW_LINK, tab)
                }
                R.id.default_webview_link_two -> {
                    android.util.Log.i(TAG, "WebView link Two")
                    val tab = list?.getOrNull(1)
                    eventHandler.onMenuItemClick(DrawerMenuItem.WEBVIEW_LINK, tab)
                }
                R.id.default_webview_link_three -> {
                    val tab = list?.getOrNull(2)
                    android.util.Log.i(TAG, "WebView link Three")
                    eventHandler.onMenuItemClick(DrawerMenuItem.WEBVIEW_LINK, tab)
                }

                R.id.default_webview_extra_item -> {
                    android.util.Log.i(TAG, "WebView link Extra item")
                    // The extra item builds a fresh tab on each click, taking the title from
                    // WebName and the URL from getExtraItemUrl.
                    val tab = CustomWebTab()
                    tab.title = getExtraItemName()
                    tab.url = getExtraItemUrl()
                    eventHandler.onMenuItemClick(DrawerMenuItem.WEBVIEW_LINK, tab)
                }
            }
            forceClose()
            true
        }

        avatar.onClick {
            openPresenceChangeScreen()
        }

        presenceIconView.onClick {
            openPresenceChangeScreen()
        }

        // Tapping the name toggles the list only while the arrow is visible, which
        // updateAccountList allows only for more than one account.
        ownName.onClick {
            if (arrow.isVisible) showAccountList(!accountListRecycler.isVisible)
        }

        presenceNote.onClick {
            openPresenceChangeScreen()
        }

        arrow.onClick {
            showAccountList(!accountListRecycler.isVisible)
        }
    }

    fun isAccountListVisible() = accountListRecycler.isVisible

    /**
     * The list is shown or hidden at once, while the arrow animates to 180 degrees when expanded
     * and back to 0 when collapsed.
     */
    private fun showAccountList(on: Boolean) {
        if (on) {
            arrow.animate().rotation(180f).interpolator = AccelerateDecelerateInterpolator()
            accountListRecycler.visibility = View.VISIBLE
        } else {
            arrow.animate().rotation(0f).interpolator = AccelerateDecelerateInterpolator()
            accountListRecycler.visibility = View.GONE
        }
    }

    /**
     * Keeps accounts that are enabled and not temporary, and only of type XMPP, or SIP with
     * IsIMPresence on. For example, an enabled XMPP account, a SIP account with IM presence and a
     * SIP account without it give two entries, so the arrow shows.
     */
    private fun updateAccountList() {
        accountList.clear()

        accounts.accounts.filter { !it.isTemporary && it.isEnabled }.forEach { account ->
            when (account.type) {
                EAccountType.Xmpp -> accountList.add(account)
                EAccountType.Sip ->
                    if (account.getBool(EAccountSetting.IsIMPresence)) {
                        accountList.add(account)
                    }

                else -> {}
            }
        }

        // With zero or one entry there is nothing to switch to, so the list is collapsed and the
        // arrow hidden.
        if (accountList.size > 1) {
            arrow.visibility = View.VISIBLE
        } else {
            showAccountList(false)
            arrow.visibility = View.GONE
        }

        // The shared selection is kept while it is still listed. Otherwise it moves to the first
        // entry, or to null when the list is empty.
        if (selectedAccount == null || !accountList.contains(selectedAccount)) {
            selectedAccount = accountList.firstOrNull()
        }

        updateSelectedAccountView()

        // Rebinds every row, because the checkmark may have moved along with the selection.
        adapter.notifyDataSetChanged()
    }

    private fun updateHeaderVisibility() {
        // The header appears only when IM is enabled and at least one account qualified.
        headerView.isVisible = messagingAndPresence.isIMEnabled && accountList.isNotEmpty()
    }

    /**
     * With no selection the header falls back to Avatar.None and an empty name. Otherwise it shows
     * the same name and avatar the list row uses.
     */
    fun updateSelectedAccountView() {
        if (selectedAccount == null) {
            avatar.loadAvatar(Avatar.None)
            ownName.text = ""
        } else {
            val accountData = getAccountData(selectedAccount!!)
            avatar.loadAvatar(accountData.avatar)
            ownName.text = accountData.name
        }
    }

    fun open() = drawer.openDrawer(Gravity.START)

    /**
     * Returns true only when the drawer was open and has now been closed without animation. When
     * it was already closed, it does nothing and returns false.
     */
    fun close(): Boolean {
        val isOpen = isOpen()
        if (isOpen) {
            forceClose()
        }
        return isOpen
    }

    private fun forceClose() = drawer.closeDrawer(Gravity.START, false)

    /**
     * Counts as open only when the DrawerLayout itself is visible and its start drawer is open.
     */
    private fun isOpen(): Boolean {
        return drawer.isVisible && drawer.isDrawerOpen(Gravity.START)
    }

    /**
     * When locked, the drawer stays closed and cannot be opened by swipe. When unlocked, the
     * default behaviour returns.
     */
    fun lockMode(lock: Boolean) {
        drawer.setDrawerLockMode(if (lock) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * If ShowLogOutOnSettingsAndSystemMenu is set, log-out is always shown. Otherwise provisioning
     * with login options shows it, provisioning alone or neither feature follows the
     * ProvisionLogout visibility, and login options without provisioning hide it. For example,
     * provisioning off, login options on and the show flag off means log-out is hidden.
     */
    private fun isLogOutAllowed() : Boolean {
        val logoutVisible =  guiVisibilityStore.getGuiVisibility(EGuiElement.ProvisionLogout) != EGuiVisibility.Hidden
        val isProvisioning = settings.getBool(ESetting.FeatureProvisioning)
        val isProvisioningLogin = settings.getBool(ESetting.FeatureProvisioningLoginOptions)
        val feature =   when {
            isProvisioning && isProvisioningLogin -> true
            isProvisioning && !isProvisioningLogin -> logoutVisible
            !isProvisioning && isProvisioningLogin -> false
            else -> logoutVisible
        }
        return settings.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu) || feature
    }

    private fun isExitMenuItemVisible() : Boolean {
        return guiVisibilityStore.getGuiVisibility(EGuiElement.ExitMenuItem) != EGuiVisibility.Hidden
    }

    /**
     * Settings is hidden when push-to-talk runs in PTT-only mode.
     */
    private fun isSettingsMenuItemVisible() : Boolean {
        return !pushToTalk.pttOnly
    }

    /**
     * Rows map one-to-one onto accountList, and the selected row shows a checkmark in the
     * presence-icon slot.
     */
    inner class AccountsAdapter : RecyclerView.Adapter<AvatarNameViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarNameViewHolder {
            val itemView = inflateForRecycler(parent, R.layout.avatar_name_list_item)
            val holder = AvatarNameViewHolder(itemView)
            // The position is resolved at click time, so a recycled holder selects the account it
            // currently shows. A click while the holder has no adapter position is ignored.
            itemView.onClick {
                val position = holder.absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@onClick
                selectedAccount = accountList[position]
                updateSelectedAccountView()
                // Besides rebinding the rows, the header is refreshed so it shows the newly
                // selected account.
                notifyDataSetChanged()
            }
            BriaGraph.branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            holder.hideDividerLine()
            return holder
        }

        override fun onBindViewHolder(holder: AvatarNameViewHolder, position: Int) {
            val account = accountList[position]
            val accountData = getAccountData(account)
            val isAccountSelected = account == selectedAccount

            holder.applyAvatar(accountData.avatar)
            holder.applyTitle(accountData.name)
            if (isAccountSelected) {
                val icon = R.drawable.ic_checkmark
                val iconContentDescription = context.getString(R.string.tContentDescriptionSelectedAccount)
                holder.applyPresenceIcon(icon, iconContentDescription)
            } else {
                // Passing null clears the icon, so a recycled row does not keep an old checkmark.
                holder.applyPresenceIcon(null)
            }
        }

        override fun getItemCount() = accountList.size
    }

    /**
     * Holds one snapshot of the presence part of the header, with the icon and its description
     * given as resource ids.
     */
    private data class PresenceDescriptor(
        val presenceVisible: Boolean,
        @DrawableRes val presenceIcon: Int,
        @StringRes val presenceIconContentDescription: Int,
        val presenceNote: String,
    )

    /**
     * The getter builds a new combined flow on each access. The flow emits once both sources have
     * produced a value, and again whenever either changes. Visibility follows whether messaging is
     * enabled, and the icon and description follow the own presence status.
     */
    private val presenceFlow: Flow<PresenceDescriptor>
        get() = combine(
            messagingAndPresence.isEnabledStateFlow,
            ownPresenceManager.presenceObservable.asFlow()
        ) { isEnabled, presence ->
            PresenceDescriptor(
                presenceVisible = isEnabled,
                presenceIcon = presence.status.iconResourceId,
                presenceIconContentDescription = presence.status.stringResource,
                presenceNote = presence.getPresenceNote(),
            )
        }
    /**
     * For Unknown, Offline and AppearOffline, the status text replaces any custom note. For other
     * statuses the custom note is used unless it is blank. For example, Available with the note "
     * " shows the status text.
     */
    private fun OwnPresence.getPresenceNote(): String {
        return if (this.status == EPresenceStatus.Unknown || status == EPresenceStatus.Offline || status == EPresenceStatus.AppearOffline) {
            status.getString(context)
        } else {
            this.realPresenceNote.ifBlank { status.getString(context) }
        }
    }

    /**
     * Nothing happens unless IM is enabled. The decider then selects the outcome: a missing
     * feature only logs, a missing account shows a long toast, Yes asks the event handler to open
     * the screen, and any other result is ignored.
     */
    private fun openPresenceChangeScreen() {
        if (!messagingAndPresence.isIMEnabled) {
            Log.w(TAG, "Presence not enabled.")
            return
        }

        when (imStatusChangePresenterEditabilityDecider.canChangeAnything()) {
            PresenceChangePresenter.EditingIsPossible.No_FeatureMissing ->
                Log.d(TAG, "Both Status and CustomNote change are disabled, so no PresenceChangeScreen screen!")

            PresenceChangePresenter.EditingIsPossible.No_AcccountMissing -> {
                Log.d(TAG, "There are no registered accounts, so no PresenceChangeScreen screen!")
                Log.d(TAG, "Toasting: " + context.getString(R.string.tPresenceCannotBeChanged))
                Toast.makeText(context, R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show()
            }

            PresenceChangePresenter.EditingIsPossible.Yes -> {
                Log.d(TAG, "Change presence status dialog!")
                eventHandler.goToPresenceChangeScreen()
            }

            else -> {}
        }
    }

    /**
     * The vCard formatted name is preferred when it is not blank. Otherwise the buddy's
     * nameForDisplay is used.
     */
    private fun getDisplayName(info: XmppBuddy) =
            if (info.vCard.formattedName.isNotBlank()) {
                info.vCard.formattedName
            } else {
                info.formattedNames.nameForDisplay
            }

    /**
     * The default values, an empty name and no avatar, are what account types other than XMPP and
     * SIP receive.
     */
    private data class AccountData(val name: String = "", val avatar: Avatar = Avatar.None)

    /**
     * An empty or null AccountName becomes the tEmptyAccountName string. XMPP accounts prefer the
     * display name of their self info and use its avatar icon. With no self info, the account name
     * and Avatar.of(null) are used. SIP accounts get the account name and no avatar.
     */
    private fun getAccountData(account: Account) : AccountData {
        val accountName = if (account.getStr(EAccountSetting.AccountName).isNullOrEmpty()) {
            context.getString(R.string.tEmptyAccountName)
        } else {
            account.getStr(EAccountSetting.AccountName)!!
        }
        return when (account.type) {
            EAccountType.Xmpp -> {
                val accountInfo = xmppBuddies.getSelfInfoFor(account)
                val name = accountInfo?.let { getDisplayName(it) }
                AccountData(
                    name = if (!name.isNullOrEmpty()) getDisplayName(accountInfo!!) else accountName,
                    avatar = Avatar.of(accountInfo?.avatarIcon),
                )
            }

            EAccountType.Sip -> {
                AccountData(
                    name = accountName,
                    avatar = Avatar.None,
                )
            }

            else -> AccountData()
        }
    }

    /**
     * selectedAccount lives at class level, so it is shared by all MainDrawer instances and kept
     * when a new drawer is created.
     */
    companion object {
        private const val TAG = "MainDrawer"
        const val KEY_ACCOUNT_LIST_EXTENDED = "KEY_ACCOUNT_LIST_EXTENDED"
        var selectedAccount: Account? = null
    }

    /**
     * Requires WebName to be set, because a null value throws at the non-null assertion.
     */
    private fun getExtraItemName() = settings.getStr(ESetting.WebName)!!

    /**
     * Every occurrence of the placeholder is replaced, and both WebUrl and ProvisioningUsername
     * must be non-null. For example, "page?u=loginusername" with the username "user1" becomes
     * "page?u=user1" before the branded-string lookup.
     */
    private fun getExtraItemUrl() : String {
        // replace "loginusername" with the provisioning username
        val extraItemUrl = settings.getStr(ESetting.WebUrl)!!
                .replace("loginusername", settings.getStr(ESetting.ProvisioningUsername)!!)
        return LocalString.getBrandedString(context, extraItemUrl)
    }
}
