/*
 * The favorites tab. onCreate attaches the list and its alphabet indexer. onStart subscribes to
 * the presenter's streams, which fill the rows, update the indexer clusters and show or hide the
 * list, indexer, no-data text and permission notice; these subscriptions live in
 * mStartStopDisposables. Presenter events show a toast or an undo snackbar for a removal. The
 * contact root screen reads invalidationTrigger and showFavoritesClear to rebuild its menu and
 * calls clearAllFavorites.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.FavoriteTabScreenBinding
import com.lanvino.voip.ui.main.contacts.tabscreen.IWantToInvalidateMenuInContactRootScreen
import com.lanvino.voip.ui.main.shared.AvatarNameViewHolder
import io.reactivex.Flowable

/**
 * The favorites tab: the favorites with their presence; a tap calls one (asking which number when it has several and
 * no kept choice), a long press removes it with an undo, and the contacts screen's menu clears them all.
 */
class FavoriteTabScreen : AbstractScreen<FavoriteTabPresenter, FavoriteTabScreenBinding>(), IWantToInvalidateMenuInContactRootScreen {
    /**
     * An inner class, because its rows call this screen's call and the presenter.
     */
    private val adapter = Adapter()

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = FavoriteTabScreenBinding.inflate(inflater)

    override fun getPresenterClass() = FavoriteTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tFavorites)

    /**
     * Every emission of the list data, whatever it holds, becomes a trigger to rebuild the menu.
     */
    override val invalidationTrigger: Flowable<Unit> get() = presenter.listDataFlowable.map { Unit }

    /**
     * Reads the presenter's current list data at the moment it is asked.
     */
    val showFavoritesClear: Boolean get() = presenter.getListData().items.isNotEmpty()

    fun clearAllFavorites() {
        presenter.clearAllFavorites()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.favoriteTabList.layoutManager = LinearLayoutManager(activity)
        binding.favoriteTabList.adapter = adapter
        // The indexer drives the same layout manager the list uses.
        binding.favoriteTabIndexer.setRecyclerLayoutManager(binding.favoriteTabList.layoutManager as LinearLayoutManager)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
        // Called on each start, before the data streams are subscribed.
        presenter.permissionsMayHaveChanged()
        presenter.getData().subscribeOnStart(mStartStopDisposables) {
            // Each emission replaces the rows and the indexer clusters together.
            adapter.setItems(it.items)
            binding.favoriteTabIndexer.updateClusters(it.sections.clusters)
        }
        presenter.getAlphabetIndexerVisible().subscribeOnStart(mStartStopDisposables) { binding.favoriteTabIndexer.setVisible(it) }
        presenter.getRecyclerVisible().subscribeOnStart(mStartStopDisposables) { binding.favoriteTabList.setVisible(it) }
        presenter.getNoDataTextVisible().subscribeOnStart(mStartStopDisposables) { binding.favoriteTabNoData.setVisible(it) }
        presenter.getMissingPermissionContainerVisible().subscribeOnStart(mStartStopDisposables) { binding.favoriteTabMissingPermission.setVisible(it) }
    }

    override fun onStop(activityFinishing: Boolean) {
        super.onStop(activityFinishing)
        presenter.unsubscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as FavoriteTabPresenter.Events) {
            FavoriteTabPresenter.Events.SHOW_TOAST -> (event.data as String?)?.let { toastShort(it) }
            // The snackbar's undo action hands the removed favorite, carried as the event data,
            // back to the presenter.
            FavoriteTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> Snackbar.make(binding.root, R.string.tPlaceholderUndoAction, Snackbar.LENGTH_LONG)
                .setAction(R.string.tUndo) { presenter.undoFavoriteRemove(event.data as FavoriteDataItem) }.show()
        }
    }

    /** The number to call, when several can be, and calling from the default device, when the presenter allows it. */
    private fun call(favorite: FavoriteDataItem) {
        val defaultDevice = presenter.isDefaultDeviceMenuAllow()
        // When there is no number to choose and no default-device option, the favorite is called
        // at once and no dialog is shown.
        if (!presenter.shouldShowOptionCall(favorite) && !defaultDevice) return presenter.directlyCallFavorite(favorite)
        // The numbers are loaded before the dialog is built, since the dialog needs its choices up
        // front.
        val numbers = presenter.loadPhoneNumbersBlocking(favorite).map { it.formattedNumber }
        // The default-device entry, when offered, comes last. For example, numbers ["100", "200"]
        // with the option give three choices, and index 2, which equals numbers.size, selects it.
        val choices = numbers + listOfNotNull(getString(R.string.tCallFromDefaultDevice).takeIf { defaultDevice })
        // The checkbox is the dialog's view, and its state is read only when a choice is made.
        val remember = CheckBox(activity).apply { setText(R.string.tRememberChoice) }
        AlertDialog.Builder(activity).setTitle(favorite.name).setView(remember).setItems(choices.toTypedArray()) { _, i ->
            if (i == numbers.size) return@setItems presenter.callFromDefaultDevice(favorite)
            // The chosen number is stored as the favorite's choice, with the checkbox deciding
            // whether it is kept, and then it is called.
            presenter.updateFavoriteCallChoice(favorite, numbers[i], remember.isChecked)
            presenter.directlyCallFavorite(favorite, numbers[i])
        }.show()
    }

    private inner class Adapter : RecyclerView.Adapter<AvatarNameViewHolder>() {
        private var items = listOf<FavoriteTabPresenter.Item>()

        /**
         * Replaces the whole list and rebinds every row.
         */
        fun setItems(items: List<FavoriteTabPresenter.Item>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AvatarNameViewHolder(inflateForRecycler(parent, R.layout.avatar_name_list_item))

        override fun onBindViewHolder(holder: AvatarNameViewHolder, position: Int) {
            val item = items[position]
            holder.applyTitle(item.nameForDisplay)
            holder.applyPresenceIcon(item.presenceIcon)
            holder.itemView.findViewById<TextView>(R.id.list_item_description).text = item.presenceNote.orEmpty()
            // Both listeners are set again on every bind, so a recycled holder acts on its current
            // favorite.
            holder.itemView.onClick { call(item.favorite) }
            // Returning true consumes the long press, so the click that calls the favorite does
            // not follow.
            holder.itemView.setOnLongClickListener { presenter.deleteActiveItemFromFavorite(item.favorite); true }
        }
    }
}
