/*
 * setItems replaces the whole list of menu items, and each row is a single TextView. The click
 * listener is set once per holder and looks up the item at the holder's current adapter position
 * when the row is tapped. It ignores taps while the holder has no position.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

/** The quick start menu's rows: each item's name; a tap runs it. */
class QuickStartAdapter(
    private val onItemClicked: (QuickStartDataProvider.Item) -> Unit,
    private val branding: Branding,
) : RecyclerView.Adapter<QuickStartAdapter.ViewHolder>() {

    private var items: List<QuickStartDataProvider.Item> = emptyList()

    fun setItems(items: List<QuickStartDataProvider.Item>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(inflateForRecycler(parent, R.layout.quick_start_item) as TextView)
        // bindingAdapterPosition is NO_POSITION when the holder is not bound to a row; such a tap
        // does nothing, so it cannot index items.
        holder.text.onClick { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onItemClicked(items[it]) } }
        branding.rippleOnTouchBounded(holder.text, ESetting.ColorSelection)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A custom item shows its provisioned name; an enum item shows its title string resource.
        holder.text.text = when (val item = items[position].coreItem) {
            is QuickStartDataProvider.Item.CoreItem.CustomItem -> item.value.name
            is QuickStartDataProvider.Item.CoreItem.EnumItem -> holder.text.context.getString(item.value.title)
        }
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
