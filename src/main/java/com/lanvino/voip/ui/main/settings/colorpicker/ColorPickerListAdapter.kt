/*
 * Shows the colour settings as rows with a swatch and a readable name, and reports the tapped
 * item. setData swaps in a whole new list and redraws every row. Each holder keeps the item it was
 * last bound to, which its click handler hands on.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

/** Rows of the colour settings: a swatch of the colour and the setting's name. */
class ColorPickerListAdapter(
    private val onItemClick: (ColorPickerPresenter.Item) -> Unit,
    private val branding: Branding,
) : RecyclerView.Adapter<ColorPickerListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swatch: View = itemView.findViewById(R.id.color_picker_item_swatch)
        val name: TextView = itemView.findViewById(R.id.color_picker_item_name)
        lateinit var item: ColorPickerPresenter.Item
    }

    private var data = emptyList<ColorPickerPresenter.Item>()

    fun setData(data: List<ColorPickerPresenter.Item>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(inflateForRecycler(parent, R.layout.color_picker_list_item))
        branding.rippleOnTouchBounded(holder.itemView, ESetting.ColorSelection)
        // Set once per holder, but reads holder.item on click, so after rebinding it reports the
        // row's current item.
        holder.itemView.onClick { onItemClick(holder.item) }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.item = item
        holder.swatch.setBackgroundColor(item.color)
        // The name is the setting's enum name without its Color prefix, passed to splitCamelCase;
        // for example, ColorAboutText becomes AboutText before splitting.
        holder.name.text = Utils.Text.splitCamelCase(item.colorSetting.name.removePrefix("Color"))
    }
}
