/*
 * Shows a list of AboutText entries as text rows in a RecyclerView, styling the first row as a
 * bold, larger heading and the rest as normal text. setData replaces the whole list and redraws
 * every row. Each holder gets one click listener when it is created, and that listener reads
 * whichever item the holder was last bound to. Rows with spanned text are enabled and show that
 * text, while plain-text rows are disabled.
 */
package com.lanvino.voip.ui.main.settings.about

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class AboutListAdapter(
    private val onItemClick: (item: AboutText) -> Unit, private val textColor: Int
) : RecyclerView.Adapter<AboutListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.about_item_id)
        /**
         * Reassigned on every bind so that a recycled holder's click listener reports the item it
         * currently shows.
         */
        lateinit var item: AboutText
    }

    private var data = emptyList<AboutText>()

    fun setData(data: List<AboutText>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflateForRecycler(parent, R.layout.about_text_item)
        val holder = ViewHolder(itemView)
        // The listener is attached once per holder, not once per bind, and it reads holder.item at
        // click time.
        itemView.onClick { onItemClick.invoke(holder.item) }
        holder.textView.setTextColor(textColor)
        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = data[position]
        viewHolder.item = item
        // Both branches set typeface and size because holders are recycled; otherwise a holder
        // that once showed row 0 would keep the heading style in a later row.
        if (position == 0) {
            viewHolder.textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            viewHolder.textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                viewHolder.textView.context.resources.getDimension(R.dimen.text_size_crazy)
            )
        } else {
            viewHolder.textView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            viewHolder.textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                viewHolder.textView.context.resources.getDimension(R.dimen.text_size_ultra)
            )
        }
        // The enabled state follows whether the entry has spanned text: plain entries are disabled
        // and spanned ones are enabled.
        if (item.spanned == null) {
            viewHolder.textView.text = item.text
            viewHolder.textView.isEnabled = false
        } else {
            viewHolder.textView.isEnabled = true
            viewHolder.textView.text = item.spanned
        }

        // Both gravities are set explicitly for the same recycling reason as the style above.
        if (item.alignStart) {
            viewHolder.textView.gravity = Gravity.START
        } else {
            viewHolder.textView.gravity = Gravity.CENTER
        }
    }
}
