/*
 * Shows a fixed list of presenter items as rows with an icon and a name, and passes taps and long
 * presses on a row to the two callbacks. Click listeners are attached once, when each holder is
 * created. They read the holder's item and adapterPosition only when the event fires. As a result,
 * a recycled row always reports whatever onBindViewHolder bound to it last.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class DeveloperScreenAdapter(private val items: List<DeveloperScreenPresenter.Item>,
                             private val onItemClicked: (item: DeveloperScreenPresenter.Item, position: Int) -> Unit,
                             private val onItemLongClicked: (item: DeveloperScreenPresenter.Item, position: Int) -> Unit,
                             private val branding: Branding
): RecyclerView.Adapter<DeveloperScreenAdapter.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflateForRecycler(this, R.layout.developer_screen_item)
        return ViewHolder(view).apply {
            // The lambda reads item and adapterPosition when the click happens, not now, so it
            // picks up each later rebind of this recycled holder.
            itemView.onClick { onItemClicked(item, adapterPosition) }
            branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            itemView.onLongClick { onItemLongClicked(item, adapterPosition) }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // Storing the item on the holder is what lets the listeners set up in onCreateViewHolder
        // report the right row.
        holder.item = item
        holder.icon.setImageResource(item.icon)
        holder.text.text = item.name
    }

    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned in onBindViewHolder before the row is shown, and read by the click and
         * long-click listeners.
         */
        lateinit var item: DeveloperScreenPresenter.Item
        val icon = itemView.findViewById<ImageView>(R.id.developer_screen_item_icon)!!
        val text = itemView.findViewById<TextView>(R.id.developer_screen_item_text)!!
    }
}
