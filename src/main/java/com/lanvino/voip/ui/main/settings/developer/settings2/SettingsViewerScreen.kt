/*
 * Shows stored settings in a list that can be narrowed by a text filter and by an owner picked
 * from a dropdown, and opens a detail dialog for a tapped row. Filter edits and owner choices are
 * passed to the presenter, while the list adapter reads the presenter's cached data and item flow.
 * Each time the screen starts, the owner list is rebuilt from the presenter's settings flow. A tap
 * stores the row position in a bundle, and createDialog later reads the adapter item at that
 * position. onCreate must build the adapter before onStart calls adapter.onStart.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.app.Dialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.common.uireusable.afterChange
import com.lanvino.voip.R
import com.lanvino.voip.databinding.SettingsViewerScreenBinding
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class SettingsViewerScreen : AbstractKotlinScreen<SettingsViewerPresenter, SettingsViewerScreenBinding>() {

    private val ownerDropdown get() = binding.settingsViewerDropdown
    private val filter get() = binding.settingsViewerFilter
    private val clearFilter get() = binding.settingsViewerClear
    private val recycler get() = binding.settingsViewerList
    private val indexer get() = binding.settingsViewerIndexer

    private val branding get() = BriaGraph.branding

    /**
     * The owner with an empty name is listed under DEFAULT_USERNAME, so that label is turned back
     * into "" before it reaches the presenter.
     */
    private val dropdownListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, l: Long) {
            val username = ownerDropdown.adapter.getItem(i) as String
            presenter.setOwner(if (username == DEFAULT_USERNAME) "" else username)
        }

        override fun onNothingSelected(p: AdapterView<*>?) {}
    }

    private lateinit var adapter: SettingsViewerAdapter

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = SettingsViewerScreenBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filter.afterChange {
            presenter.setFilter(it)
        }

        clearFilter.onClick {
            filter.setText("")
        }

        // The last callback receives each new data set and passes its clusters to the side
        // indexer.
        adapter = SettingsViewerAdapter(
            presenter.cachedAdapterData,
            presenter.itemsStateFlow,
            { onItemClicked(it) },
            { indexer.updateClusters(it.indexerClusters) },
            branding
        )

        recycler.adapter = adapter
        // Brings back the scroll position that onSaveState stored under KEY_RECYCLER_LAYOUT_STATE;
        // on a first launch the bundle is null and null is passed on.
        recycler.layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_RECYCLER_LAYOUT_STATE))

        PerfLog.log("SettingsViewerScreen#runBlocking") {
            // Blocks the calling thread until the filter flow yields its first value, so the field
            // shows the stored filter before onCreate returns.
            runBlocking {
                filter.setText(presenter.filterStateFlow.first())
            }
        }

        ownerDropdown.onItemSelectedListener = dropdownListener
        indexer.setRecyclerLayoutManager(recycler.layoutManager as LinearLayoutManager)
    }

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        collectOnStart(presenter.settingsUpgradeStateFlow) { settingsData ->
            val owners = settingsData.owners
            val currentOwner = presenter.ownerStateFlow.first()
            val ownerPos = owners.indexOf(currentOwner)
            // The empty owner, if stored, is shown under its display name
            owners.indexOf("").takeIf { it >= 0 }?.let { owners[it] = DEFAULT_USERNAME }
            // The listener is detached while the adapter and selection are replaced, so the
            // selection made in code does not call presenter.setOwner.
            ownerDropdown.setOnItemSelectedListener(null)
            ownerDropdown.adapter = ArrayAdapter(
                activity, R.layout.settings_viewer_dropdown_item, owners
            )
            ownerDropdown.setSelection(ownerPos)
            ownerDropdown.setOnItemSelectedListener(dropdownListener)
        }

        // Ties the adapter's collection to startStopScope, so it runs only between start and stop.
        adapter.onStart(startStopScope)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putParcelable(
            KEY_RECYCLER_LAYOUT_STATE,
            recycler.layoutManager?.onSaveInstanceState()
        )
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        return when(id) {
            DIALOG_SETTING_DETAILS -> {
                // A missing position falls back to 0, and a missing bundle throws. The row at that
                // index is expected to be a SettingsViewerPresenter.Item.
                val position = data!!.getInt(DIALOG_INDEX_KEY, 0)
                val dialogData = (adapter.data.items[position] as SettingsViewerPresenter.Item).settingData

                val v = View.inflate(activity, R.layout.settings_viewer_dialog, null)
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_name)?.text = dialogData.settingStr
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_type)?.text = dialogData.dataTypeId
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_owner_type)?.text = dialogData.ownerTypeStr
                // A stored empty owner is shown under the same display name the dropdown uses.
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_owner)?.text = dialogData.owner!!.ifEmpty { DEFAULT_USERNAME }
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_origin)?.text = dialogData.originStr
                // A setting with no data shows an empty value. Otherwise its JSON is indented for
                // reading and can be scrolled in the dialog.
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_value)?.text = dialogData.data?.let { toPrettyJson(it) } ?: ""
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_value)?.setMovementMethod(ScrollingMovementMethod())
                v.findViewById<TextView>(R.id.settings_viewer_dialog_setting_id)?.text = dialogData.id.toString()

                AlertDialog.Builder(activity)
                    .setView(v)
                    .create()
            }

            else -> super.createDialog(id, data)
        }
    }

    /**
     * Parses the text into a Gson tree and writes it back with pretty printing. Text that is not
     * valid JSON makes the parser throw.
     */
    private fun toPrettyJson(jsonString: String): String {
        val je = JsonParser.parseString(jsonString)
        return GsonBuilder().setPrettyPrinting().create().toJson(je)
    }

    override fun getMenuId() = R.menu.settings_viewer_menu

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.settings_viewer_refresh) {
            presenter.refresh()
        }

        // Refresh is requested and the click is still passed to the base class, which decides the
        // return value.
        return super.onMenuItemClick(menuItem)
    }

    private fun onItemClicked(position: Int) {
        showDialog(DIALOG_SETTING_DETAILS, Bundle().apply { putInt(DIALOG_INDEX_KEY, position) })
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun getPresenterClass(): Class<out SettingsViewerPresenter> = SettingsViewerPresenter::class.java
    override fun getTitle() = "Settings Viewer"

    companion object {
        private const val DIALOG_INDEX_KEY = "index_key"
        private const val DIALOG_SETTING_DETAILS = 1
        private const val KEY_RECYCLER_LAYOUT_STATE = "KEY_RECYCLER_LAYOUT_STATE"

        /**
         * Computed once as the display string for the empty owner. Both the dropdown and the
         * dialog compare against this string.
         */
        private val DEFAULT_USERNAME = SettingsLog.getOwnerDisplayStr("")
    }
}
