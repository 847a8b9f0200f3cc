/*
 * Shows the quick response texts and reports taps on a text, or on its remove button, to the two
 * callbacks. setData replaces the list and redraws every row. Each holder keeps its bound item, so
 * its listeners, set once, pass on the item now shown.
 */
package com.lanvino.voip.ui.main.settings.preferences

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.phone.QuickResponsePreferenceItem
import com.lanvino.common.databinding.QuickResponsePreferenceItemLayoutBinding
import com.lanvino.common.ui.onClick

/** Rows of the quick responses: a tap on the text edits it, the remove button removes it. */
class QuickResponsePreferenceAdapter(
    private val onItemClick: (QuickResponsePreferenceItem) -> Unit,
    private val onRemoveClick: (QuickResponsePreferenceItem) -> Unit,
) : RecyclerView.Adapter<QuickResponsePreferenceAdapter.ViewHolder>() {

    class ViewHolder(val binding: QuickResponsePreferenceItemLayoutBinding) : RecyclerView.ViewHolder(binding.root) {
        lateinit var item: QuickResponsePreferenceItem
    }

    private var data = emptyList<QuickResponsePreferenceItem>()

    fun setData(data: List<QuickResponsePreferenceItem>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(QuickResponsePreferenceItemLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        // Both handlers read holder.item when clicked, so a recycled holder reports the item it
        // was last bound to.
        holder.binding.quickResponseText.onClick { onItemClick(holder.item) }
        holder.binding.quickResponseRemoveButton.onClick { onRemoveClick(holder.item) }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Set before the text, so the click handlers and the shown text refer to the same item.
        holder.item = data[position]
        holder.binding.quickResponseText.text = holder.item.text
    }
}
