/*
 * Shows setting rows, each with a name, type and value, in a RecyclerView, drawn from a data
 * snapshot that a flow replaces. Collection starts only once onStart is called with a start/stop
 * scope. Each emission swaps the snapshot, redraws every row, then hands the snapshot to
 * onNewData. A click reports the row's adapter position to onClick.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerPresenter.AdapterData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class SettingsViewerAdapter(
    var data: AdapterData,
    private val dataStateFlow: Flow<AdapterData>,
    private val onClick: (Int) -> Unit,
    private val onNewData: (AdapterData) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<SettingsViewerAdapter.ViewHolder>() {

    override fun getItemCount() = data.items.size

    fun onStart(startStopScope: CoroutineScope) {
        dataStateFlow.collectOnStart(startStopScope) { adapterData ->
            data = adapterData
            // The assignment must come first so rebinding reads the new items; no diff is
            // computed, so every row is redrawn.
            notifyDataSetChanged()
            // This runs after the notify call and receives the same snapshot the adapter now
            // holds.
            onNewData(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.settings_viewer_list_item)
        val holder = ViewHolder(view)
        // The ripple is added once per created view, not on each bind, using the ColorSelection
        // setting.
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)

        // The listener is attached once per holder, so the position is read at click time because
        // recycled holders show different rows. It can be RecyclerView.NO_POSITION (-1), and such
        // a click is ignored.
        view.onClick {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onClick(position)
        }

        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        data.items[position].also {
            viewHolder.name.text = it.name
            viewHolder.type.text = it.type
            viewHolder.value.text = it.value
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The views are looked up once per holder, so binding only sets text.
         */
        val name: TextView = itemView.findViewById(R.id.settings_viewer_list_item_name)
        val type: TextView = itemView.findViewById(R.id.settings_viewer_list_item_type)
        val value: TextView = itemView.findViewById(R.id.settings_viewer_list_item_value)
    }
}
