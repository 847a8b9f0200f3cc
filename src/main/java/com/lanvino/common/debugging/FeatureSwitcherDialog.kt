/*
 * A debug dialog lists the boolean settings whose enum names start with "feature" in any case,
 * plus VideoShowFps, and lets each one be switched on or off. onCreate builds the list, hands it
 * to the adapter with a toggle callback and feeds the same list to an A–Z indexer that scrolls the
 * recycler. A tap flips the stored value through settings and re-binds every row, which reads its
 * state from settings again.
 */
package com.lanvino.common.debugging

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.Utils

class FeatureSwitcherDialog(context: Context) : AppCompatDialog(context) {

    /**
     * Resolved from BriaGraph on each access; no copy is held.
     */
    private val settings: Settings
        get() = BriaGraph.settings

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: Adapter

    init {
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        setTitle(R.string.dev_features_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = View.inflate(context, R.layout.dev_features, null)
        setContentView(view)

        recyclerView = view.findViewById(R.id.dev_features_recycler)
        adapter = Adapter(getFeatures(), settings, ::onClick)
        recyclerView.adapter = adapter

        val indexer = view.findViewById<View>(R.id.dev_features_indexer) as IndexLettersAZ
        indexer.setRecyclerLayoutManager(recyclerView.layoutManager as LinearLayoutManager)
        // getFeatures() builds a new list here, but with the same sort, so the indexer's clusters
        // match adapter positions.
        indexer.updateClusters(getFeatures()) { it.name }
    }

    override fun show() {
        super.show()
        // This runs after super.show(), so the window is stretched to fill the screen.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun getFeatures(): List<Item> {
        // VideoShowFps is added whatever its name or type, and sorting uses the full enum name. A
        // setting named FeatureDarkMode becomes "DarkMode", but featureDarkMode keeps its prefix
        // because the replace is case-sensitive.
        return ESetting.values()
            .filter { it.name.startsWith(prefix = "feature", ignoreCase = true) }
            .filter { it.type == SettingType.Boolean() }
            .plus(ESetting.VideoShowFps)
            .sortedBy { it.name }
            .map { Item(it.name.replace("Feature", ""), it) }
    }

    /**
     * It writes the inverse of the current value, then re-binds all rows so colors and button text
     * follow.
     */
    private fun onClick(item: ESetting) {
        val value = settings.getBool(item)
        settings.set(item, !value)
        adapter.notifyDataSetChanged()
    }

    class Item(val name: String, val setting: ESetting)

    class Adapter(
        val items: List<Item>,
        private val settings: ISettingsReader<ESetting>,
        private val onClick: (ESetting) -> Unit,
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ViewHolder {
            val view = inflateForRecycler(parent, R.layout.dev_feature_item)
            val holder = ViewHolder(view)
            // The listener is set once per holder but reads holder.item on each click, so a
            // recycled holder toggles the setting it currently shows.
            holder.button.onClick { onClick(holder.item.setting) }
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.item = item

            val enabled = settings.getBool(item.setting)
            holder.label.text = Utils.Text.splitCamelCase(item.name)
            holder.label.setTextColor(if (enabled) 0xFF388E3C.toInt() else 0x88E65100.toInt())
            holder.button.setText(if (enabled) R.string.dev_feature_disable else R.string.dev_feature_enable)
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * It is assigned in onBindViewHolder and read by the click listener.
             */
            lateinit var item: Item
            val label: TextView = itemView.findViewById(R.id.dev_feature_item_label)
            val button: TextView = itemView.findViewById(R.id.dev_feature_item_button)
        }
    }
}
