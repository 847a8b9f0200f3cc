/*
 * Shows developer settings as rows with the setting name, the current value for non-boolean
 * settings, the default value when one exists, and a checkbox image for boolean settings. Every
 * bind sets the visibility of each optional view explicitly, because a recycled holder keeps
 * whatever state its previous row left behind. A tap passes the holder's currently bound item to
 * onItemClick. When a setting changes, itemHasChanged swaps in the new item and redraws only that
 * row.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

class DeveloperSettingsAdapter(val items: MutableList<DeveloperSettingsPresenter.Item>,
                               private val onItemClick: (DeveloperSettingsPresenter.Item) -> Unit,
                               private val branding: Branding
): RecyclerView.Adapter<DeveloperSettingsAdapter.ViewHolder>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflateForRecycler(this, R.layout.developer_setting_item)

        return ViewHolder(view).apply {
            branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            itemView.onClick { onItemClick(item) }
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]
        viewHolder.item = item


        // This flag picks between two layouts: boolean settings hide the value line and show the
        // checkbox, and all other settings do the reverse.
        val isBooleanSetting = (item.setting.type == SettingType.Boolean())

        viewHolder.nameTextView.text = item.settingName

        if (!isBooleanSetting) {
            val currentValue = item.currentValue
            // Values consisting only of control/space characters are shown as a placeholder
            val safeValue = currentValue.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() } ?: "&lt;EMPTY&gt;"
            // The text is passed as HTML markup, which is why the placeholder above is written
            // with character entities instead of raw angle brackets.
            AndroidUtils.setHtml(viewHolder.currentValueTextView, "Value: <b>$safeValue</b>")
            viewHolder.currentValueTextView.visibility = View.VISIBLE

        } else {
            viewHolder.currentValueTextView.visibility = View.GONE
        }


        val defaultValue = item.defaultValue

        // A null default hides the line completely, while a blank default still shows with the
        // placeholder.
        if (defaultValue != null) {
            viewHolder.defaultValueTextView.visibility = View.VISIBLE
            // This uses the same blank rule as the current value: a default of two spaces trims to
            // empty and shows the placeholder, while "0" is kept as is.
            val safeDefaultValue = defaultValue.takeUnless { it.trim { c -> c <= ' ' }.isEmpty() } ?: "&lt;EMPTY&gt;"
            AndroidUtils.setHtml(viewHolder.defaultValueTextView, "Default value: <i>$safeDefaultValue</i>")

        } else {
            viewHolder.defaultValueTextView.visibility = View.GONE
        }


        if (isBooleanSetting) {
            viewHolder.checkedStateView.visibility = View.VISIBLE

            // Reading through viewHolder.item gives the same object as the local item, which was
            // assigned to the holder just above.
            if (viewHolder.item.currentBoolValue) {
                viewHolder.checkedStateView.setImageResource(R.drawable.checkbox_on)
                // The checked box is tinted black, and the unchecked box takes the brand tint
                // color from resources.
                viewHolder.checkedStateView.imageTintList = ColorStateList.valueOf(Color.BLACK)

            } else {
                viewHolder.checkedStateView.setImageResource(R.drawable.checkbox_off)
                val tintColor = ActivityCompat.getColor(viewHolder.checkedStateView.context, R.color.DefColorBrandTint)
                viewHolder.checkedStateView.imageTintList = ColorStateList.valueOf(tintColor)
            }

        } else {
            viewHolder.checkedStateView.visibility = View.GONE
        }
    }

    /**
     * Finds the row whose setting is the very same object (===), not merely an equal one. It
     * replaces that entry in the list this adapter holds and rebinds only that position. If no
     * entry matches, indexOfFirst returns -1 and the assignment throws.
     */
    fun itemHasChanged(item: DeveloperSettingsPresenter.Item) {
        val index = items.indexOfFirst { it.setting === item.setting }
        items[index] = item
        notifyItemChanged(index)
    }

    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Set on every bind and read by the click listener, so a tap always sends the item
         * currently shown in the row.
         */
        lateinit var item: DeveloperSettingsPresenter.Item
        val nameTextView = itemView.findViewById<TextView>(R.id.developer_setting_item_name)!!
        val currentValueTextView = itemView.findViewById<TextView>(R.id.developer_setting_item_value)!!
        val defaultValueTextView = itemView.findViewById<TextView>(R.id.developer_setting_item_default_value)!!
        val checkedStateView = itemView.findViewById<ImageView>(R.id.developer_setting_item_checkbox)!!
    }
}
