/*
 * A picker screen that lists contacts from the presenter's data stream, with a search field bound
 * to presenter.searchQuery. Ticks toggle contacts in the presenter's selectedContacts, so the
 * selection lives in the presenter rather than in the adapter or rows. visibleLayout chooses
 * between the progress view, the list and the empty text. The add button adds the selection, calls
 * cleanSlate and navigates up.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.lanvino.common.uireusable.afterChange
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.FavoritePickerScreenBinding
import com.lanvino.voip.ui.shared.pickers.FavoritePickerPresenter.ShowInUI

/** Picks address-book contacts that are not favorites yet (searchable) and adds the ticked ones to the favorites. */
class FavoritePickerScreen : AbstractScreen<FavoritePickerPresenter, FavoritePickerScreenBinding>() {
    /**
     * An inner class, so it can read the selection from the presenter.
     */
    private val adapter = Adapter()

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = FavoritePickerScreenBinding.inflate(inflater)

    override fun getPresenterClass() = FavoritePickerPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAddToFavorites)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.favoritePickerList.layoutManager = LinearLayoutManager(activity)
        binding.favoritePickerList.adapter = adapter
        // Restores the presenter's query before the change listener is attached, so this restore
        // is not reported back.
        binding.favoritePickerSearch.setText(presenter.searchQuery)
        binding.favoritePickerSearch.afterChange { presenter.searchQuery = it }
        binding.favoritePickerAdd.onClick {
            // Adds first, using the selection as it stands; cleanSlate comes after that, and then
            // the up navigation.
            presenter.addSelectedContactsToFavorites()
            presenter.cleanSlate()
            onUpNavigationClicked(binding.root)
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Both subscriptions go into mStartStopDisposables, which ties them to the start–stop
        // span.
        presenter.data.subscribeOnStart(mStartStopDisposables) { adapter.setItems(it.items) }
        presenter.visibleLayout.subscribeOnStart(mStartStopDisposables) {
            binding.favoritePickerProgress.setVisible(it == ShowInUI.Progress)
            binding.favoritePickerList.setVisible(it == ShowInUI.Recycler)
            binding.favoritePickerEmpty.setVisible(it == ShowInUI.EmptyNoContacts || it == ShowInUI.EmptyNoMatches)
            // The empty view shows for either empty state. Its text is "no matches" only for
            // EmptyNoMatches and "no contacts" in every other case, including when the view is
            // hidden.
            binding.favoritePickerEmpty.setText(if (it == ShowInUI.EmptyNoMatches) R.string.tNoMatches else R.string.tNoContacts)
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced as a whole by setItems. notifyDataSetChanged then rebinds every row.
         */
        private var items = listOf<AndroidContact>()
        /**
         * Read again on each access, so rows always use the presenter's current set.
         */
        private val selected get() = presenter.adapterState.selectedContacts

        fun setItems(items: List<AndroidContact>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        /**
         * simple_list_item_multiple_choice inflates to a CheckedTextView, which the bind step
         * casts to.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(inflateForRecycler(parent, android.R.layout.simple_list_item_multiple_choice)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val contact = items[position]
            (holder.itemView as CheckedTextView).apply {
                text = contact.nameForDisplay
                isChecked = contact in selected
                // remove returns false when the contact was not ticked, and only then is it added,
                // which makes the click a toggle. The listener is reset on each bind, so a
                // recycled row toggles the contact it currently shows.
                onClick { if (!selected.remove(contact)) selected.add(contact); isChecked = contact in selected }
            }
        }
    }
}
