/*
 * Turns the current owner's favorites into a sorted, sectioned list for the favorites tab, and
 * handles calling, removing and restoring favorites. getData combines favorites, SIP buddies and
 * the name formatter into a ListData and pushes each result into listDataProcessor as a side
 * effect. Because of this, getListData and the visibility flowables only see real data while
 * something is subscribed to getData. The visibility flowables also depend on the READ_CONTACTS
 * permission, which is checked again whenever permissionsMayHaveChanged emits. Calls report
 * failures through SHOW_TOAST events instead of throwing.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.text.TextUtils
import android.util.Log
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class FavoriteTabPresenter : AbstractPresenter() {

    /**
     * Starts with one value, so readContactsFlowable checks the permission as soon as it is
     * subscribed.
     */
    private val permissionProcessor = BehaviorProcessor.createDefault(GenericSignal)

    /**
     * Starts as an empty list with empty sections, so blockingFirst in getListData returns at once
     * even before getData has emitted.
     */
    private var listDataProcessor = BehaviorProcessor.createDefault(ListData(listOf(), Sections(listOf())))
    private val favoritesApi get() = BriaGraph.favoritesApi
    private val phoneCtrl get() = BriaGraph.phoneCtrl
    private val sipBuddies get() = BriaGraph.sipBuddies
    private val permissionChecker get() = BriaGraph.permissionChecker
    private val contactNameFormatter get() = BriaGraph.contactNameFormatter
    private val getContactById get() = BriaGraph::getContactById
    private val broadWorksModule get() = BriaGraph.broadWorksModule
    private val accounts get() = BriaGraph.accounts

    enum class Events : IPresenterEventTypeEnum {
        SHOW_TOAST, SHOW_UNDO_ACTION_FOR_REMOVE
    }

    /**
     * favorite is not a constructor property, so it plays no part in equals or hashCode, and
     * reading it before getData assigns it throws.
     */
    data class Item(val favoriteId: String, val avatarUri: String?, val presenceIcon: Int?, val presenceNote: String?, val nameForDisplay: CharSequence, val nameForSorting: String) {
        lateinit var favorite: FavoriteDataItem
    }

    class ListData(var items: List<Item>, val sections: Sections)

    /**
     * An empty number list only shows a toast. A non-empty preferredAddress wins over stored
     * numbers. For example, with numbers [A, B] and no preferred address, A's formattedNumber is
     * dialed.
     */
    fun directlyCallFavorite(favorite: FavoriteDataItem) {
        val numbers = favoritesApi.loadPhoneNumbersBlocking(favorite)
        if (numbers.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteNoNumbers))
        } else {
            // isEmpty is true for both null and "", so the !! below only runs on a non-empty
            // value.
            if(TextUtils.isEmpty(favorite.preferredAddress)){
                directlyCallFavorite(favorite, numbers[0].formattedNumber)
            } else {
                directlyCallFavorite(favorite, favorite.preferredAddress!!)
            }
        }
    }

    fun shouldShowOptionCall(favorite: FavoriteDataItem): Boolean {
        // show option call for more than 1 number AND no preferred address set before
        val numbers = favoritesApi.loadPhoneNumbersBlocking(favorite)
        return TextUtils.isEmpty(favorite.preferredAddress) && numbers.size > 1
    }

    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean) {
        favoritesApi.updateFavoriteCallChoice(favorite, number, rememberChoice)
    }

    fun directlyCallFavorite(favorite: FavoriteDataItem, number: String) {
        val dialPlan = ProvisioningDialPlan(accounts.getAccounts(AccountsFilter.ENABLED_SIP))
        // The number is rewritten by the dial plan of the enabled SIP accounts before dialing.
        val numberTransformed = dialPlan.getTransformedNumber(number)

        if (!phoneCtrl.call(numberTransformed, null, favorite.name, CallData.ECallType.Generic, "favourites")) {
            // When call returns false, the toast carries lastError's description, which may be
            // null.
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError?.description)
        }
    }

    fun deleteActiveItemFromFavorite(favoriteDataItem: FavoriteDataItem) {
        // Fires the undo event with the same item before removing it, so the UI can hand that item
        // back to undoFavoriteRemove.
        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favoriteDataItem)
        favoritesApi.removeFavorite(favoriteDataItem)
    }

    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        scope.launch {
            favoritesApi.addFavorite(favorite)
        }
    }

    fun clearAllFavorites(): Boolean {
        return favoritesApi.clearAllFavorites()
    }

    fun getListData(): ListData {
        return listDataProcessor.blockingFirst()
    }

    fun getData(): Flowable<ListData> {
        // combineLatest waits until each of the three sources has emitted once, then emits again
        // on any change; only the latest value is kept under backpressure.
        return Flowables.combineLatest(favoritesApi.getAllFavoritesByCurrentOwnerFlowable(), sipBuddies.buddiesFlowable, contactNameFormatter.toFlowable(BackpressureStrategy.LATEST))
                .onBackpressureLatest()
                .observeOn(Schedulers.computation())
                .map { (favorites, buddies, formatter) ->
                    val favoriteItems = favorites.mapNotNull { favoriteItem ->
                        val contact = getContactById(favoriteItem.contactID.toString()) ?: return@mapNotNull null
                        // Favorites whose contact cannot be found are dropped from the list.
                        favoriteItem to contact
                    }.sortedBy {
                        // Sorting and nameForSorting use the same formatter call, so the list
                        // order matches the section keys built below.
                        formatter.formatNameForSorting(it.second).toString()
                    }.map { (favorite, contact) ->
                        with(buddies.firstOrNull { it.contact.id == contact.id }) {
                            Item(contact.id,
                                    contact.photoUri, this?.presence?.status?.iconResourceId, this?.presence?.status?.getString(context),
                                    formatter.formatNameForDisplayAndSignifySortOrder(contact), formatter.formatNameForSorting(contact).toString()).also {
                                it.favorite = favorite
                            }
                        }
                    }
                    val sections = Sections(favoriteItems.map { it.nameForSorting })
                    ListData(favoriteItems, sections)
                }.doOnNext {
                    // This is the only place listDataProcessor receives data.
                    listDataProcessor.onNext(it)
                }
    }

    /**
     * hide keeps callers from casting back to the processor and pushing values.
     */
    val listDataFlowable: Flowable<ListData>
        get() = listDataProcessor.hide().onBackpressureLatest()

    fun getRecyclerVisible(): Flowable<Boolean> {
        // True only when contacts can be read and the list has items. getNoDataTextVisible covers
        // the empty case, so these two are never true together.
        return Flowables.combineLatest(listDataFlowable, readContactsFlowable)
                .observeOn(Schedulers.computation())
                .map { (listData, readContacts) ->
                    readContacts && listData.items.isNotEmpty()
                }
    }

    fun getAlphabetIndexerVisible(): Flowable<Boolean> {
        return listDataFlowable.map {
            // For example, 11 items show the indexer and 10 do not.
            it.items.size > 10
        }
    }

    fun getNoDataTextVisible(): Flowable<Boolean> {
        return Flowables.combineLatest(listDataFlowable, readContactsFlowable)
                .observeOn(Schedulers.computation())
                .map { (listData, canReadContacts) ->
                    canReadContacts && listData.items.isEmpty()
                }
    }

    fun getMissingPermissionContainerVisible(): Flowable<Boolean> {
        return readContactsFlowable.map {
            !it
        }
    }

    fun permissionsMayHaveChanged() {
        permissionProcessor.onNext(GenericSignal)
    }

    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): List<FavoritesApiImpl.FavoritePhoneNumber> {
        return favoritesApi.loadPhoneNumbersBlocking(favorite)
    }

    /**
     * Rechecks the permission on each signal, including the initial default one.
     */
    private val readContactsFlowable get() = permissionProcessor.map { permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS) }

    fun callFromDefaultDevice(item: FavoriteDataItem) {
        Log.i("DefaultDevice", "TODO, work in progress")
    }

    fun isDefaultDeviceMenuAllow(): Boolean{
        return false
    }

}
