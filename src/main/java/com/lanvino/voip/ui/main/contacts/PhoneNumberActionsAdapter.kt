/*
 * Shows phone-number actions in a RecyclerView, each row a gray-tinted icon and single-line text.
 * Tapping a row passes its bound item to onItemClicked. setItems replaces the whole list and
 * redraws every row.
 */
package com.lanvino.voip.ui.main.contacts

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class PhoneNumberActionsAdapter(
    private val onItemClicked: (PhoneNumberActionsPresenter.Item) -> Unit,
    private val branding: Branding,
    private val coloring: Coloring,
) : RecyclerView.Adapter<PhoneNumberActionsAdapter.ViewHolder>() {

    private var items: List<PhoneNumberActionsPresenter.Item> = emptyList()

    fun setItems(items: List<PhoneNumberActionsPresenter.Item>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.phone_number_actions_item)
        val viewHolder = ViewHolder(view)
        // The listener is set once per holder and reads viewHolder.item at click time, so it
        // reports whichever item was last bound to that recycled view.
        view.onClick {
            onItemClicked(viewHolder.item)
        }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        with(holder) {
            this.item = item
            // The resource is set first so that icon.drawable holds it. getColoredIcon then tints
            // that drawable gray, and the tinted result replaces it.
            icon.setImageResource(item.icon)
            icon.setImageDrawable(getColoredIcon(icon))
            text.apply {
                text = item.text
                // Long action text is cut at the end with an ellipsis, keeping every row one line
                // high.
                ellipsize = TextUtils.TruncateAt.END
                setSingleLine()
            }
        }
    }

    private fun getColoredIcon(icon: ImageView): Drawable {
        return coloring.colorDrawable(icon.drawable, Color.GRAY)
    }

    class ViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val icon: ImageView = root.findViewById(R.id.phone_number_actions_item_icon)
        val text: TextView = root.findViewById(R.id.phone_number_actions_item_text)
        lateinit var item: PhoneNumberActionsPresenter.Item
    }
}
