/*
 * Offers the device contacts that are not yet favorites of the current owner, so the user can
 * select some and add them as favorites. The data stream combines the contacts repository with a
 * debounced search query, removes existing favorites, and yields either an unfiltered list with
 * index sections or a list filtered by the query tokens. Each result is cached in adapterState and
 * clears the loading flag. visibleLayout combines that flag with the query and data to choose
 * progress, empty or list UI, and cleanSlate resets the cache, selection and query.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class FavoritePickerPresenter : AbstractPresenter() {

    internal val favoritesApi: FavoritesApiImpl
        get() = BriaGraph.favoritesApi

    internal val branding: Branding
        get() = BriaGraph.branding

    /**
     * Holds the last computed list and the user's selection; visibleLayout seeds its stream from
     * cachedData, and addSelectedContactsToFavorites reads selectedContacts.
     */
    class AdapterState(
        var cachedData: ListData,
        var selectedContacts: MutableSet<AndroidContact>
    )

    var adapterState: AdapterState = AdapterState(
        ListData.Unfiltered(listOf(), Sections(emptyList())),
        mutableSetOf()
    )

    enum class ShowInUI {
        Progress,
        EmptyNoContacts,
        EmptyNoMatches,
        Recycler
    }

    private val androidContactsRepository: AndroidContactsRepository
        get() = BriaGraph.androidContactsRepository


    private val settings: Settings
        get() = BriaGraph.settings


    /**
     * The "" default lets combineLatest in data and visibleLayout emit at once; serialization
     * allows onNext from any thread.
     */
    private val searchProcessor: FlowableProcessor<String> =
        BehaviorProcessor.createDefault("").toSerialized()

    /**
     * Starts true, so visibleLayout shows Progress until data computes its first list; this class
     * never sets it back to true.
     */
    private val isLoading: FlowableProcessor<Boolean> =
        BehaviorProcessor.createDefault(true).toSerialized()

    var searchQuery: String
        get() {
            // A BehaviorProcessor always holds a value, so blockingFirst returns the current query
            // without waiting.
            return searchProcessor.blockingFirst()
        }
        set(value) {
            searchProcessor.onNext(value)
        }

    /**
     * Reads the raw query, not the debounced one; the indexer shows only for an empty query, when
     * data yields Unfiltered lists, the only kind with sections.
     */
    val isIndexerVisible: Flowable<Boolean>
        get() = searchProcessor.map {
            it.isEmpty()
        }

    fun addSelectedContactsToFavorites(): Boolean {
        // Contacts that became favorites after selection are skipped; the result is whatever
        // addFavorites reports.
        return favoritesApi.addFavorites(adapterState.selectedContacts.filter { contact ->
            !favoritesApi.isContactFavoriteByCurrentOwner(contact.contactId.toInt())
        }.map {
            FavoriteDataItem(
                it.contactId.toInt(),
                settings.owner,
                it.nameForDisplay.toString(),
                null,
                0,
                it.avatarUri
            )
        })
    }

    fun cleanSlate() {
        adapterState = AdapterState(
            ListData.Unfiltered(listOf(), Sections(emptyList())),
            mutableSetOf()
        )
        // Goes through searchProcessor, so data recomputes an unfiltered list after the debounce
        // if the previous query was not already empty.
        searchQuery = ""
    }


    sealed class ListData(val items: List<AndroidContact>, val sections: Sections) {

        class Unfiltered(items: List<AndroidContact>, sections: Sections) :
            ListData(items, sections)

        class Filtered(
            items: List<AndroidContact>,
            val queryFilter: QueryFilter,
            val queryTokens: QueryFilter.QueryTokens
        ) : ListData(items, Sections(emptyList()))
    }

    val data: Flowable<ListData>

    init {
        data = Flowables.combineLatest(
            androidContactsRepository.contactsFlowable,
            searchProcessor.distinctUntilChanged()
                .debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
        ).onBackpressureLatest()
            .observeOn(Schedulers.computation())
            .map {
                PerfLog.logR("FavoritePickerPresenter.data") {
                    Log.d("FavoritePickerPresenter", "Calculating data...")

                    // Favorites are read again on every recalculation, and their IDs are turned
                    // into strings to compare with contactId.
                    val existingFavorites = favoritesApi
                        .getAllFavoritesByCurrentOwner()
                        .map { favorite -> favorite.contactID.toString() }
                        .toSet()

                    // skip contacts that are already favorites
                    val contacts = it.first
                        .contactsList
                        .filter { contact -> contact.contactId !in existingFavorites }

                    // An empty query gives one section key per contact from nameForSorting; any
                    // other query, even a single space, takes the filtered branch.
                    if (it.second.isEmpty()) {
                        ListData.Unfiltered(
                            contacts,
                            Sections(contacts.map { contact -> contact.nameForSorting })
                        )
                    } else {
                        val queryFilter = QueryFilter(branding.colorBrandTint)
                        val queryTokens = QueryFilter.getQueryTokens(it.second)

                        ListData.Filtered(
                            contacts.filter { contact -> queryFilter.isMatch(contact.nameForDisplay, queryTokens) },
                            queryFilter,
                            queryTokens
                        )
                    }
                }
            }
            .doOnNext {
                Log.d("FavoritePickerPresenter", "data calculated")
            }
            .doOnNext {
                // Runs once per upstream emission because it sits before replay.
                adapterState.cachedData = it
                isLoading.onNext(false)
            }
            .replay(1)
            .refCount()
    }


    /**
     * Each access builds a new stream, and startWith captures cachedData at that moment. Example:
     * once loading is done, the query "zz" with no matching contacts gives EmptyNoMatches, while
     * an empty query with no contacts gives EmptyNoContacts.
     */
    val visibleLayout: Flowable<ShowInUI>
        get() = Flowables.combineLatest(
            isLoading,
            searchProcessor,
            data.startWith(adapterState.cachedData)
        )
            .observeOn(Schedulers.computation())
            .map {
                when {
                    it.first -> ShowInUI.Progress
                    it.third.items.isEmpty() -> if (it.second.isEmpty()) ShowInUI.EmptyNoContacts else ShowInUI.EmptyNoMatches
                    else -> ShowInUI.Recycler
                }
            }
}
