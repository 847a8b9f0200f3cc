/*
 * Keeps the contacts screen's state in a ContactTabManager built lazily from BriaGraph's services:
 * the tabs, the active tab and the search query. While subscribed, it turns the manager's
 * tab-visibility and tab re-init signals into one UPDATE_TAB_VISIBILITY event on the main thread.
 * Changing the filter tab updates the manager before FILTER_TYPE_CHANGED fires, so listeners read
 * the new activeTabItem.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.ui.main.contacts.ContactTabManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/** The contacts screen: its tabs (as the settings allow), the active one and the search query shared by the tabs. */
class ContactRootPresenter : AbstractKotlinPresenter() {
    enum class Events : IPresenterEventTypeEnum { FILTER_TYPE_CHANGED, UPDATE_TAB_VISIBILITY, CLOSE_SEARCH_VIEW }

    /**
     * The manager is created on the first use of any tab property or of onSubscribe.
     */
    val mContactTabManager by lazy {
        with(BriaGraph) { ContactTabManager(context, settings, accounts, nativeContacts, teams, messagingAndPresence, broadWorksModule) }
    }
    private val disposables = CompositeDisposable()

    val activeTabItem: ContactTabItem get() = mContactTabManager.activeTabItem
    /**
     * Empty when the manager has no tab list yet.
     */
    val allTabs: List<ContactTabItem> get() = mContactTabManager.allTabList.orEmpty()
    val tabScreens get() = mContactTabManager.getTabsScreen()

    var searchQuery = ""

    /** A directory searches as the user types, with no pause. */
    val isRemoteDataAutoSearch: Boolean get() = BriaGraph.settings.getBool(ESetting.RemoteDataAutoSearch)

    override fun onSubscribe() {
        // Both streams are mapped to Unit so they can be merged; an emission from either one fires
        // the same event.
        disposables.add(mContactTabManager.updateTabVisibilityObservable.map { Unit }.mergeWith(mContactTabManager.reInitTabObservable.map { Unit })
            .observeOn(AndroidSchedulers.mainThread()).subscribe { firePresenterEvent(Events.UPDATE_TAB_VISIBILITY) })
    }

    /**
     * clear, unlike dispose, leaves the container usable, so a later onSubscribe can add its
     * subscription again.
     */
    override fun onUnsubscribe() = disposables.clear()

    fun changedFilterTab(tab: ContactTabManager.Tab) {
        mContactTabManager.setActiveTabItem(tab)
        firePresenterEvent(Events.FILTER_TYPE_CHANGED)
    }

    /** Opened to show buddy requests ([KEY_SHOW_BUDDY_REQUESTS]): the buddies' (or friends') tab. */
    fun setActiveTabItem(bundle: Bundle) = mContactTabManager.setActiveTabItem(bundle.getBoolean(KEY_SHOW_BUDDY_REQUESTS))

    companion object {
        // MainCoordinatorScreen also puts this key for the message shortcut.
        const val KEY_SHOW_BUDDY_REQUESTS = "ContactRootPresenter.SHOW_BUDDY_REQUESTS"
    }
}
