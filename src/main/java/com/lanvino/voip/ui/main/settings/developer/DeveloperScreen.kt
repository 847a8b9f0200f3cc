/*
 * Builds a developer options screen with a sample button and a vertical list backed directly by
 * presenter.items. Tapping an item that has a func delegates to presenter.call; otherwise the list
 * scrolls to two positions past the tapped row. A long press moves an item down two places in both
 * the presenter list and the adapter. Menu items 0 and 1 jump three rows forward or back from the
 * first visible row, clamped to the list bounds, and menu item 2 rebuilds the options menu. onStop
 * hides the undo view if it is showing.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.DeveloperScreenBinding

class DeveloperScreen : AbstractScreen<DeveloperScreenPresenter, DeveloperScreenBinding>() {

    private val mBranding: Branding
        get() = BriaGraph.branding

    /**
     * onItemClicked compares SCROLL and DELETE to pick which sample runs.
     */
    var SCROLL: Int = 0
        private set
    val DELETE = 1

    // Adapter
    private lateinit var adapter: DeveloperScreenAdapter
    /**
     * This is kept as a field so that moveLayoutManager and onItemClicked scroll through the same
     * manager that is attached to the recycler.
     */
    private lateinit var layoutManager: RecyclerView.LayoutManager

    override fun getTitle(): String {
        return getString(R.string.tDeveloperOptions)
    }

    override fun getMenuId(): Int {
        return R.menu.developer_screen_menu
    }

    override fun getPresenterClass(): Class<out DeveloperScreenPresenter> {
        return DeveloperScreenPresenter::class.java
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): DeveloperScreenBinding {
        return DeveloperScreenBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Example:
        binding.developerScreenBtnClickMe.onClick { btnClickMeClicked() }

        // Example Recycler View
        binding.developerScreenRecycler.setHasFixedSize(true)
        // Use Scrollable layout manager
        layoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        binding.developerScreenRecycler.layoutManager = layoutManager

        // The adapter shares presenter.items. Every removeItemAt or addItemAt must therefore be
        // followed by the matching notify call, or the adapter positions go stale.
        adapter = DeveloperScreenAdapter(presenter.items, ::onItemClicked, ::onItemLongClicked, mBranding)
        binding.developerScreenRecycler.adapter = adapter
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // This dismisses any undo bar still on screen so it does not outlive the screen.
        if (undoAction != null && !undoAction!!.isHidden()) {
            undoAction!!.hide(true)
        }
    }

    override fun onPresenterEvent(evt: PresenterEvent) {
        // Nothing to do
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // The menu item id itself is passed as the direction: 0 means next and 1 means
            // previous.
            0, 1 -> moveLayoutManager(item.itemId)

            2 -> activity.invalidateOptionsMenu()
        }

        // The result of super is returned even when the item was handled above.
        return super.onMenuItemClick(item)
    }

    /**
     * Scroll the list to a certain position depending if the .next or .prev button was clicked.
     * The position is based on the first visible item, calculated by combining the children and adapter positions.
     */
    private fun moveLayoutManager(id: Int) {
        // Child 0 is the first view laid out, and getChildAdapterPosition maps it to its index in
        // the adapter.
        val child = binding.developerScreenRecycler.getChildAt(0)
        val firstItem = binding.developerScreenRecycler.getChildAdapterPosition(child)
        // For example, if the first visible index is 5, next targets 8 and previous targets 2.
        val pos = when(id) {
            0 -> firstItem + 3
            1 -> firstItem - 3
            else -> -1
        }

        // Validate position
        val position =
            if (pos < 0) 0
            else if (pos >= presenter.items.size) presenter.items.size - 1
            else pos

        // On an empty list the clamped value is 0 or -1. Neither lies in 0 until 0, so no scroll
        // happens.
        if (position in 0 until presenter.items.size) {
            layoutManager.smoothScrollToPosition(binding.developerScreenRecycler, null, position)
        }
    }

    private fun btnClickMeClicked() {
        toastLong("Go, add some code here.")
    }

    private fun onItemClicked(item: DeveloperScreenPresenter.Item, index: Int) {
        // Call a function
        if (item.func != null) {
            // An item that has a function never triggers the scroll sample.
            presenter.call(item.func)
            return
        }

        if (SCROLL == SCROLL) { // Scroll sample
            // Scroll to the item 2 positions past the clicked one
            layoutManager.smoothScrollToPosition(binding.developerScreenRecycler, null, index + 2)

        } else if (SCROLL == DELETE) { // Delete sample
            val lastInfo = presenter.items.get(index)
            presenter.removeItemAt(index)
            adapter.notifyItemRemoved(index)

            undoAction!!.let {
                if (!it.isHidden()) {
                    it.hide(true)
                }
                it.setMessageText(R.string.tPlaceholderUndoAction)
                    .setListener(object : UndoActionView.UndoActionListener {
                        override fun onUndoClicked() {
                            // Re-insert in list at same position
                            toastShort("Reverting.. index: $index")
                            presenter.addItemAt(index, lastInfo)
                            adapter.notifyItemInserted(index)
                            binding.developerScreenRecycler.invalidate()
                        }

                        override fun onUndoHidden() {
                            toastShort("Item permanently deleted, index: $index")
                        }
                    })
                    .show(1)
            }
        }
    }

    private fun onItemLongClicked(item: DeveloperScreenPresenter.Item, index: Int) {
        // Move items
        val lastInfo = presenter.items[index]
        // Move item down by 2 indexes, only if at least 3 items follow it
        if (index + 3 <= presenter.items.size - 1) {
            // Removing first shifts the later items up by one. Inserting at index + 2 therefore
            // places the item after the two rows that originally followed it, which matches
            // notifyItemMoved(index, index + 2).
            presenter.removeItemAt(index)
            presenter.addItemAt(index + 2, lastInfo)
            adapter.notifyItemMoved(index, index + 2)
        }
    }
}
