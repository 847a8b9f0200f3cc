/*
 * Shows the presenter's items in a list with an A–Z index and lets the user change them. Tapping a
 * Boolean row toggles it at once. Tapping any other row opens a dialog whose field uses
 * getInputType and saves through saveSettingValue. The presenter answers both with ITEM_CHANGED,
 * which reaches the adapter only while the screen is subscribed between onStart and onStop. The
 * list's scroll position is kept across state saves under KEY_LIST_STATE.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.DeveloperSettingsScreenBinding

class DeveloperSettingsScreen : AbstractScreen<DeveloperSettingsPresenter, DeveloperSettingsScreenBinding>() {
    private val branding: Branding get() = BriaGraph.branding
    /**
     * Set in onCreate and used by onPresenterEvent, so no event may arrive before onCreate has
     * run.
     */
    private lateinit var mAdapter: DeveloperSettingsAdapter

    override fun getPresenterClass(): Class<out DeveloperSettingsPresenter> = DeveloperSettingsPresenter::class.java

    override fun getTitle(): String = "Developer Settings"

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes every event type is one of DeveloperSettingsPresenter.Events; any other
        // type throws ClassCastException.
        when (event.type as DeveloperSettingsPresenter.Events) {
            DeveloperSettingsPresenter.Events.ITEM_CHANGED -> mAdapter.itemHasChanged(event.data as DeveloperSettingsPresenter.Item)
        }
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = DeveloperSettingsScreenBinding.inflate(inflater)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The adapter gets its own mutable copy of the items. The indexer below gets a second,
        // freshly built list, which comes out in the same order because items sorts by name.
        mAdapter = DeveloperSettingsAdapter(
            presenter.items.toMutableList(),
            ::onItemClick,
            branding,
        )
        binding.developerSettingsList.adapter = mAdapter
        mLayout.findViewById<IndexLettersAZ>(R.id.developer_settings_indexer).also {
            // The list must already have a LinearLayoutManager; otherwise the !! throws.
            it.setRecyclerLayoutManager((binding.developerSettingsList.layoutManager!! as LinearLayoutManager))
            // Index letters come from the split display names.
            it.updateClusters(presenter.items) { item: DeveloperSettingsPresenter.Item -> item.settingName }
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe(this)
        super.onStop(finishing)
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog = when (which) {
        DIALOG_VALUE_CHANGE -> {
            val setting = data!!.getSerializable(KEY_ITEM_CLICKED) as ESetting
            // The Item is rebuilt from the setting instead of taken from the click, so the field
            // shows the value stored when the dialog is created.
            val item = presenter.mapToItem(setting = setting)
            val editText = AppCompatEditText(activity).apply {
                inputType = presenter.getInputType(setting)
                hint = item.settingName
                setText(item.currentValue)
            }
            AlertDialog.Builder(activity)
                .setTitle("Change value for ${item.settingName}")
                .setView(editText.apply { AndroidUtils.setPadding(this, resources.getDimensionPixelSize(R.dimen.spacing_normal)) })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.tSave) { _: DialogInterface, _: Int ->
                    try {
                        // Text that isn't a number, entered for a numeric setting, is only logged.
                        // The dialog still closes and the old value stays stored.
                        presenter.saveSettingValue(setting, editText.text.toString())
                    } catch (e: NumberFormatException) {
                        Log.w(TAG, "Value not saved for ${item.settingName}", e)
                    }
                }
                .setCancelable(true)
                .create()
        }

        else -> super.createDialog(which, data)
    }

    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        // If no list state was saved, nothing is restored.
        stateBundle.getParcelable<Parcelable?>(KEY_LIST_STATE)?.let {
            binding.developerSettingsList.layoutManager!!.onRestoreInstanceState(it)
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        binding.developerSettingsList.layoutManager!!.apply {
            stateBundle.putParcelable(KEY_LIST_STATE, this.onSaveInstanceState())
        }
    }

    private fun onItemClick(item: DeveloperSettingsPresenter.Item) {
        if (presenter.shouldShowEditDialog(item.setting)) {
            // Only the enum travels in the Bundle, as a Serializable, and createDialog reads it
            // back.
            showDialog(DIALOG_VALUE_CHANGE, Bundle(1).apply {
                putSerializable(KEY_ITEM_CLICKED, item.setting)
            })
        } else {
            presenter.toggleBoolSetting(item)
        }
    }

    companion object {
        /**
         * createDialog matches this id; any other id goes to the superclass.
         */
        private const val DIALOG_VALUE_CHANGE = 1
        private const val KEY_ITEM_CLICKED = "KEY_ITEM_CLICKED"
        private const val KEY_LIST_STATE = "KEY_LIST_STATE"

        private const val TAG = "DeveloperSettingsScreen"
    }
}
