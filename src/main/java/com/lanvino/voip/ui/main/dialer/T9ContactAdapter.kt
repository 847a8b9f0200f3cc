/*
 * Each setter stores its value and redraws every row through notifyDataSetChanged, so the rows,
 * the background color and the multi-window flag can be changed in any order. Each view holder
 * remembers the item it last showed, and its click listener, set once when the holder is created,
 * acts on that item. The name and number text colors and the touch ripple are applied once per
 * holder. The background color and minimum height are applied again on every bind, because
 * recycled holders may carry values from an earlier setting.
 */
package com.lanvino.voip.ui.main.dialer

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R

/**
 * The dialer's smart-search rows: a matching contact (name over number; a tap dials it) or the request for contacts
 * access (a tap asks for it). In multi-window mode the rows are as low as their text.
 */
class T9ContactAdapter(
    private val branding: Branding,
    private val onRequestPermission: () -> Unit,
    private val onContactClicked: (T9ListItem.Contact) -> Unit,
) : RecyclerView.Adapter<T9ContactAdapter.ViewHolder>() {

    private var items: List<T9ListItem> = emptyList()
    private var backgroundColor = 0
    private var multiWindow = false

    fun setData(items: List<T9ListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setViewHolderBackgroundColor(color: Int) {
        backgroundColor = color
        notifyDataSetChanged()
    }

    fun setMultiWindowMode(multiWindow: Boolean) {
        this.multiWindow = multiWindow
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The listener reads holder.item when the row is tapped, not when the holder is created. A
        // recycled holder therefore acts on the item from its latest bind.
        val holder = ViewHolder(inflateForRecycler(parent, R.layout.t9_contact_item))
        holder.itemView.onClick {
            when (val item = holder.item) {
                is T9ListItem.Contact -> onContactClicked(item)
                T9ListItem.RequestPermission -> onRequestPermission()
            }
        }
        branding.colorText(holder.name, ESetting.ColorPhoneNumberText)
        branding.colorText(holder.number, ESetting.ColorPhoneNumberText)
        branding.rippleOnTouchBounded(holder.itemView, ESetting.ColorPhoneSelection)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.item = item
        holder.itemView.setBackgroundColor(backgroundColor)
        // In multi-window mode a minimum height of 0 lets the row shrink to its text; otherwise
        // the row is at least list_item_size tall.
        holder.itemView.minimumHeight = if (multiWindow) 0 else holder.itemView.resources.getDimensionPixelSize(R.dimen.list_item_size)
        when (item) {
            is T9ListItem.Contact -> {
                holder.name.text = item.name
                holder.number.text = item.number
                // The number is made visible again because a recycled holder may have last shown
                // the permission row, which hides it.
                holder.number.visibility = View.VISIBLE
            }
            T9ListItem.RequestPermission -> {
                // The permission row puts its explanation in the name field and hides the number
                // field.
                holder.name.setText(R.string.tQuickSearchPermissionRequestExplanation)
                holder.number.visibility = View.GONE
            }
        }
    }

    class ViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val name: TextView = root.findViewById(R.id.t9_item_name)
        val number: TextView = root.findViewById(R.id.t9_item_number)
        lateinit var item: T9ListItem
    }
}
