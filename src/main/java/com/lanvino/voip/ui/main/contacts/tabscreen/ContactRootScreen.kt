/*
 * Hosts the contact tabs as pages of a pager that cannot be swiped, with a tab strip, an
 * all/online spinner and a search view above it. The presenter owns which tab is active. Tab
 * clicks and restored state go to presenter.changedFilterTab, and its FILTER_TYPE_CHANGED event
 * moves the pager, rebuilds the menu and resyncs the spinner and the selected tab. Search view
 * events are sent to the active tab's screen as Bundles keyed by the companion constants, and the
 * query is kept on the presenter. onCreate must build mSwipeAdapter first, because activeScreen
 * and tabScreens yield null or an empty list without it.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.AxisViewPager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.ScreenPagerAdapter
import com.lanvino.voip.R
import com.lanvino.voip.databinding.ContactRootScreenBinding
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab
import com.lanvino.voip.ui.main.contacts.FavoriteTabScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.google.android.material.tabs.TabLayout

class ContactRootScreen : AbstractKotlinScreen<ContactRootPresenter, ContactRootScreenBinding>() {

    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Key under which saveLayoutState stores the search view state when the screen stops and
     * restoreLayoutState reads it back in onCreate.
     */
    private val SEARCH_STATE = "CONTACTS_SEARCH_STATE"

    /**
     * Null until onCreate builds it; activeScreen and tabScreens both resolve screens through it.
     */
    private var mSwipeAdapter: ScreenPagerAdapter? = null
    /**
     * These view getters read from binding on each access rather than caching the views.
     */
    private val mTabsLayout: TabLayout
        get() = binding.contactsRootScreenTabs
    private val mPager: AxisViewPager
        get() = binding.contactRootViewPager
    private val mSpinner: AppCompatSpinner
        get() = binding.screenToolbarLeftSpinner
    private val mSearchView: CustomSearchView
        get() = binding.contactsRootScreenSearchView

    /**
     * Forwards a user's tab choice to the presenter. The tag is the Tab type set in updateTabs,
     * and a tab without a tag is ignored. The screen only reacts once the presenter emits
     * FILTER_TYPE_CHANGED.
     */
    private val mTabListener: TabLayout.OnTabSelectedListener =
        object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.tag != null) {
                    presenter.changedFilterTab(tab.tag as Tab)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ContactRootScreenBinding {
        return ContactRootScreenBinding.inflate(inflater)
    }

    override fun getPresenterClass(): Class<ContactRootPresenter> {
        return ContactRootPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ContactRootPresenter.Events) {
            ContactRootPresenter.Events.FILTER_TYPE_CHANGED -> {
                // Jumps to the active tab's page without animation; false disables the smooth
                // scroll.
                mPager.setCurrentItem(
                    presenter.mContactTabManager.findIndex(presenter.activeTabItem.screen), false
                )
                invalidateMenu()
                // Tabs backed by remote contacts open the search view at once, passing whether
                // closing it should clear the text.
                if (presenter.activeTabItem.hasRemoteContact) {
                    mSearchView.open(presenter.activeTabItem.cleanSearchOnClose)
                }
                setVisibilities()
            }

            ContactRootPresenter.Events.UPDATE_TAB_VISIBILITY -> updateTabs()
            ContactRootPresenter.Events.CLOSE_SEARCH_VIEW -> mSearchView.close()
            else -> {}
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)

        // Each page screen implementing IWantToInvalidateMenuInContactRootScreen gets a
        // subscription, tied to mStartStopDisposables, that rebuilds the menu on every emission of
        // its trigger.
        tabScreens
            .filterIsInstance<IWantToInvalidateMenuInContactRootScreen>()
            .map { it.invalidationTrigger }
            .forEach {
                subscribeOnStart(it, mStartStopDisposables) {
                    invalidateMenu()
                }
            }
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        branding.colorTabLayout(mTabsLayout)
    }

    override fun onStop(removing: Boolean) {
        super.onStop(removing)
        // Search state is saved before the presenter is unsubscribed, so it is in place for
        // restoreLayoutState on the next onCreate.
        saveLayoutState()
        presenter.unsubscribe(this)
    }

    /**
     * Resolves the descriptor at the pager's current position to a screen; it is null before the
     * adapter exists or if no screen is found.
     */
    private val activeScreen get() = mSwipeAdapter?.getScreenDescriptor(mPager.currentItem)?.let {
        mScreenManager.getScreen(it)
    }

    /**
     * Screens that cannot be resolved are dropped, so the list can be shorter than the adapter's
     * screen list.
     */
    private val tabScreens: List<AbstractScreen<*, *>> get() =
        mSwipeAdapter?.screens?.mapNotNull { screenManager.getScreen(it) }.orEmpty()

    private fun setVisibilities() {
        // The spinner shows only for screens implementing ICareAboutOnlineFilter; the spinner and
        // the tab strip are then synced to the active tab.
        mSpinner.setVisible(activeScreen is ICareAboutOnlineFilter)
        updateSelectedSpinerPosition()
        updateSelectedTab()
    }

    override fun getTitle(): String {
        return getString(R.string.tContacts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSwipeAdapter = ScreenPagerAdapter(
            mScreenManager, presenter.tabScreens, savedInstanceState
        )
        // Keeps every other page alive off screen; for example, with four tab screens the limit is
        // 3.
        mPager.offscreenPageLimit = presenter.tabScreens.size - 1
        mPager.adapter = mSwipeAdapter
        // With swiping off, pages change only through tab clicks and presenter events.
        mPager.setCanSwipe(false)
        mPager.currentItem = presenter.mContactTabManager.findIndex(presenter.activeTabItem.screen)

        // When restored state carries a buddy id, the buddy's tab is reselected. A buddy the teams
        // check accepts opens TEAM; every other case opens BUDDIES. The pager is then moved again
        // because the active tab may have changed.
        if (savedInstanceState != null &&
            savedInstanceState.containsKey("XmppBuddyDisplayPresenter.KEY_BUDDY_ID")
        ) {
            val extractedBuddy: Buddy? = BriaGraph.buddies.getBuddyByNewKey(
                savedInstanceState.getString("XmppBuddyDisplayPresenter.KEY_BUDDY_ID").orEmpty()
            )
            if (BriaGraph.teams.isBuddyFromTeam((extractedBuddy as? XmppBuddy))) {
                presenter.changedFilterTab(Tab.TEAM)
            } else {
                presenter.changedFilterTab(Tab.BUDDIES)
            }
            mPager.currentItem =
                presenter.mContactTabManager.findIndex(presenter.activeTabItem.screen)
        }
        // Tabs are built before the search view and spinner are set up, and the restored search
        // state is applied before the menu and visibilities are refreshed.
        updateTabs()
        initSearchView()
        setupSpinner()
        restoreLayoutState()
        invalidateMenu()
        setVisibilities()
    }

    override fun onResume() {
        super.onResume()
        // Syncs the pager screens' states with the current pager page.
        mSwipeAdapter?.updateScreenStates(mPager.currentItem)
    }

    fun setupSpinner() {
        SpinnerUtils.populateSpinner(
            mSpinner,
            getString(R.string.tDisplayAllBuddies),
            getString(R.string.tDisplayOnlyOnlineBuddies)
        )
        SpinnerUtils.setSpinnerListener(mSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                // Position 0 means all buddies and 1 means online only; any other position falls
                // back to All. Only a screen that implements the filter receives the value.
                val selectedAvailability: BuddyAvailability = when (i) {
                    0 -> BuddyAvailability.All
                    1 -> BuddyAvailability.Online
                    else -> BuddyAvailability.All
                }
                (activeScreen as? ICareAboutOnlineFilter)?.buddyAvailability = selectedAvailability
            }
        })
        updateSelectedSpinerPosition()
    }

    private fun updateSelectedSpinerPosition() {
        // Reverse of the spinner mapping. A screen without the filter reads as All, so the spinner
        // shows position 0.
        val availability: BuddyAvailability = (activeScreen as? ICareAboutOnlineFilter)
            ?.buddyAvailability ?: BuddyAvailability.All
        val selectedAvailabilityPosition = when (availability) {
            BuddyAvailability.All -> 0
            BuddyAvailability.Online -> 1
        }
        // The position must fall inside the adapter's range, and setSelection is skipped when the
        // spinner is already there.
        if ((selectedAvailabilityPosition >= 0) && (selectedAvailabilityPosition < mSpinner.adapter.count)) {
            if (selectedAvailabilityPosition != mSpinner.selectedItemPosition) {
                mSpinner.setSelection(selectedAvailabilityPosition)
            }
        }
    }

    private fun initSearchView() {
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            // Puts the stored query back into the view and sends it, so the active tab filters as
            // soon as search opens; the tab strip then slides away.
            override fun onOpened() {
                val searchString = presenter.searchQuery
                mSearchView.setSearchString(searchString)
                val msgData = Bundle()
                msgData.putString(SEARCH_VALUE_KEY, searchString)
                sendMessage(msgData, presenter.mContactTabManager.activeTabItem.screen)
                hideTabWidget()
            }

            override fun searchFor(searchString: String) {
                val msgData = Bundle()
                msgData.putString(SEARCH_VALUE_KEY, searchString)
                if (presenter.activeTabItem.hasRemoteContact) {
                    // For remote tabs the search delay is 0 with auto search and 1000 otherwise.
                    // The query is stored on the presenter only after it has been sent.
                    mSearchView.setDelayedSearchInterval(if (presenter.isRemoteDataAutoSearch) 0 else 1000)
                }
                sendMessage(msgData, presenter.mContactTabManager.activeTabItem.screen)
                presenter.searchQuery = searchString
            }

            // Sends only a clear flag; the query stored on the presenter is left as it was.
            override fun onClear() {
                val msgData = Bundle()
                msgData.putBoolean(SEARCH_CLEAR_KEY, true)
                sendMessage(msgData, presenter.mContactTabManager.activeTabItem.screen)
            }

            override fun onClosed() {
                // An empty search string does not overwrite the stored query, so the previous
                // query returns on the next open.
                if (!TextUtils.isEmpty(mSearchView.searchString)) {
                    val searchString = mSearchView.searchString
                    presenter.searchQuery = searchString
                }
                showTabWidget()
                val msgData = Bundle()
                // The close message carries an empty string under SEARCH_CLOSE_KEY.
                msgData.putString(SEARCH_CLOSE_KEY, "")
                sendMessage(msgData, presenter.mContactTabManager.activeTabItem.screen)
            }
        })
    }

    private fun hideTabWidget() {
        val animatorListener = Bundle()
        // Slides the strip up by its own height and sets a flag to make it invisible once the
        // animation ends.
        animatorListener.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true)
        AnimationUtils.animateViewUp(
            mTabsLayout, -mTabsLayout.height, animatorListener
        )
    }

    private fun showTabWidget() {
        // The strip is made visible first, because hideTabWidget left it invisible, and only then
        // slides back down.
        mTabsLayout.visibility = View.VISIBLE
        AnimationUtils.animateViewDown(mTabsLayout, -mTabsLayout.height)
    }

    private fun updateTabs() {
        // The listener is detached while tabs are rebuilt and reselected, so this rebuild does not
        // report tab changes back to the presenter.
        mTabsLayout.removeAllTabs()
        mTabsLayout.removeOnTabSelectedListener(mTabListener)
        for (tab in presenter.allTabs) {
            // Hidden tabs are skipped. A nonzero icon id wins over the text label, and addTab with
            // false keeps the first added tab from being selected automatically.
            if (tab.visibility) {
                val selectedTab = mTabsLayout.newTab()
                    .setTag(tab.type)
                if (tab.iconTabId != 0) {
                    selectedTab.setIcon(tab.iconTabId)
                } else {
                    selectedTab.setText(getString(tab.textNameId))
                }
                mTabsLayout.addTab(selectedTab, false)
            }
        }
        recolorTabs()
        updateSelectedTab()
        mTabsLayout.addOnTabSelectedListener(mTabListener)
    }

    private fun recolorTabs() {
        branding.colorTabLayout(mTabsLayout)
    }

    private fun updateSelectedTab() {
        // Selects each tab whose tag matches the active tab's type. If none matches, or the strip
        // is empty, the selection is left unchanged.
        val tabItem = presenter.activeTabItem
        val tabsCount = mTabsLayout.tabCount
        if (tabsCount > 0) {
            var i = 0
            while (i < tabsCount) {
                if (mTabsLayout.getTabAt(i)?.getTag() == tabItem.type) {
                    mTabsLayout.getTabAt(i)?.select()
                }
                i++
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.contact_root_search -> mSearchView.open(
                presenter.activeTabItem.cleanSearchOnClose
            )

            R.id.contact_switcher -> {
                handleGroupViewSwitcher(item)
            }

            // The cast relies on updateMenuItems, which keeps this item only while a
            // FavoriteTabScreen is active.
            R.id.mi_favorites_clear -> {
                (activeScreen as FavoriteTabScreen).clearAllFavorites()
            }

            // the picker shows over the favorites tab, to which it returns
            R.id.mi_favorites_add -> showScreenForResult(EMainScreenList.FAVORITE_PICKER, ScreenHolderDialog.STYLE_DIALOG, null)
        }
        // Every click also reaches the base class, whatever the item.
        return super.onMenuItemClick(item)
    }

    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)

        // The clear item stays only when a FavoriteTabScreen reports showFavoritesClear as true; a
        // null screen or a false value removes it.
        if ((activeScreen as? FavoriteTabScreen)?.showFavoritesClear != true) {
            menu.removeItem(R.id.mi_favorites_clear)
        }
        if (activeScreen !is FavoriteTabScreen) menu.removeItem(R.id.mi_favorites_add)

        val tabItem = presenter.activeTabItem
        // Search is dropped for tabs without hasSearchFromMenu, but only when the update key is
        // empty, MENU_INFLATION_NORMAL or MENU_INFLATION_UPDATE; with any other key the item
        // stays.
        if ((TextUtils.isEmpty(updateKey) || "MENU_INFLATION_NORMAL" == updateKey
                    || "MENU_INFLATION_UPDATE" == updateKey) && !tabItem.hasSearchFromMenu) {
            menu.removeItem(R.id.contact_root_search)
        }
        val switcher = activeScreen as? INeedsGroupSwitcher
        if (switcher != null) {
            val toggleItem = menu.findItem(R.id.contact_switcher)
            // The icon shows the other layout: the list icon while grouped and the module icon
            // otherwise.
            toggleItem?.setIcon(
                if (switcher.isGrouped) R.drawable.ic_view_list_24px else R.drawable.ic_view_module_24px
            )
        } else {
            menu.removeItem(R.id.contact_switcher)
        }
    }

    override fun onNewConfig(bundle: Bundle?) {
        // A bundle selects the active tab and is forwarded to that tab's screen. The pager and
        // visibilities are refreshed even when the bundle is null.
        super.onNewConfig(bundle)
        if (bundle != null) {
            presenter.setActiveTabItem(bundle)
            sendMessage(bundle, presenter.mContactTabManager.activeTabItem.screen)
        }
        mPager.setCurrentItem(
            presenter.mContactTabManager.findIndex(presenter.activeTabItem.screen), false
        )
        setVisibilities()
    }

    private fun saveLayoutState() {
        save(SEARCH_STATE, mSearchView.saveState())
    }

    private fun restoreLayoutState() {
        // The stored value must be a Bundle; it is read twice, once to check for it and once to
        // restore it.
        if (restore(SEARCH_STATE) != null) {
            mSearchView.restoreState(restore(SEARCH_STATE) as Bundle)
        }
    }

    private fun handleGroupViewSwitcher(item: MenuItem) {
        // The cast relies on updateMenuItems removing the switcher whenever the active screen does
        // not implement INeedsGroupSwitcher.
        val switcher = activeScreen as INeedsGroupSwitcher
        switcher.toggle()
        item.setIcon(
            if (switcher.isGrouped) R.drawable.ic_view_list_24px else R.drawable.ic_view_module_24px
        )
    }

    override fun getToolbarNavigationAction() = AbstractScreen.ToolbarNavigationAction.Menu

    override fun getMenuId() = R.menu.contact_root_menu

    companion object {
        /**
         * Bundle keys for the search messages this screen sends to the active tab's screen.
         */
        const val SEARCH_CLEAR_KEY = "SEARCH_CLEAR_KEY"
        const val SEARCH_VALUE_KEY = "SEARCH_VALUE_KEY"
        const val SEARCH_CLOSE_KEY = "SEARCH_CLOSE_KEY"
    }
}
