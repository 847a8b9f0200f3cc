/*
 * Shows the color settings from the presenter as a list and lets the user change one color at a
 * time or reset them all. Tapping a row opens the single color picker as a dialog for result,
 * passing the row's color and setting. The picked value comes back through onNewMessageObject and
 * is handed to presenter.saveColor. When the presenter reports COLORS_CHANGED, the adapter is
 * reloaded from presenter.data. Events are only received between onStart and onStop. The list's
 * scroll position is saved under KEY_RECYCLER_STATE and restored in onCreate.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.databinding.ColorPickerScreenBinding
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen

class ColorPickerScreen : AbstractScreen<ColorPickerPresenter, ColorPickerScreenBinding>() {

    companion object {
        private const val TAG = "ColorPickerScreen"
        /**
         * The key is prefixed with TAG so the list state does not clash with other entries in the
         * same Bundle.
         */
        private const val KEY_RECYCLER_STATE = "$TAG.KEY_RECYCLER_STATE"
        private val COLOR_PICKER_CONFIRM_DIALOG: Int = 17
    }

    /**
     * This reads BriaGraph.branding on every access instead of keeping a copy.
     */
    private val mBranding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out ColorPickerPresenter> {
        return ColorPickerPresenter::class.java
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ColorPickerScreenBinding {
        return ColorPickerScreenBinding.inflate(inflater)
    }

    private lateinit var mAdapter: ColorPickerListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAdapter = ColorPickerListAdapter(::onItemClick, mBranding)
        mAdapter.setData(presenter.data)
        binding.colorPickerScreenList.adapter = mAdapter
        // On a first launch savedInstanceState is null, so null is restored. If no layout manager
        // is set, the restore is skipped entirely.
        binding.colorPickerScreenList.layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_RECYCLER_STATE))
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        // mAdapter is created in onCreate, which runs first, so onPresenterEvent can use it safely
        // once subscribed.
        presenter.subscribe(this)
    }

    override fun onPresenterEvent(evt: PresenterEvent) {
        when (evt.type) {
            ColorPickerPresenter.Events.COLORS_CHANGED -> {
                // The whole data set is loaded again rather than only the changed row.
                mAdapter.setData(presenter.data)
                activity.recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog)
            }
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)

        presenter.unsubscribe(this)
    }

    override fun onSaveState(savedInstanceState: Bundle) {
        super.onSaveState(savedInstanceState)
        savedInstanceState.putParcelable(KEY_RECYCLER_STATE, binding.colorPickerScreenList.layoutManager?.onSaveInstanceState())
    }

    override fun getTitle(): String {
        return activity.getString(R.string.tSelectColors)
    }

    override fun getMenuId(): Int {
        return R.menu.color_picker_screen_menu
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.miResetColors) {
            // This only asks for confirmation. The reset happens solely through the positive
            // button built in createDialog.
            showDialog(COLOR_PICKER_CONFIRM_DIALOG, Bundle())
            return true
        } else {
            return super.onMenuItemClick(item)
        }
    }

    private fun onItemClick(item: ColorPickerPresenter.Item) {
        val properties = Bundle()
        // The color and setting travel in a Bundle under these string keys, so the receiving side
        // must use the same keys.
        properties.putInt("SingleColorPickerPresenter.Color", item.color)
        properties.putSerializable("SingleColorPickerPresenter.Setting", item.colorSetting)

        // Opening for result is what routes the chosen color back into onNewMessageObject.
        showScreenForResult(EMainScreenList.SINGLE_COLOR_PICKER, properties)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        // Only the single color picker is hosted in a ScreenHolderDialog carrying the caller's
        // Bundle. Every other screen falls back to the default.
        if (whichScreen == EMainScreenList.SINGLE_COLOR_PICKER) {
            return ScreenHolderDialog.builder(activity)
                .screen(whichScreen)
                .style(8)
                .bundle(data)
                .build()
        } else {
            return super.createDialogForResult(whichScreen, data)
        }
    }

    override fun onNewMessageObject(obj: Any, sender: IScreenEnum) {
        if (sender == EMainScreenList.SINGLE_COLOR_PICKER) {
            // The cast assumes this sender always delivers a Result. Any other object would throw
            // ClassCastException.
            val r = obj as SingleColorPickerScreen.Result
            presenter.saveColor(r.setting, r.color)
        } else
            super.onNewMessageObject(obj, sender)
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        var dialog: Dialog? = null
        if (which == COLOR_PICKER_CONFIRM_DIALOG) {
            val titleMsg = getString(R.string.tResetColorTitle)
            val contentMsg = getString(R.string.tResetColorMessage)

            // Cancel has a null listener, so it just dismisses the dialog. Only OK calls
            // resetColorsToDefaultValues.
            val builder = AlertDialog.Builder(activity)
                .setTitle(titleMsg)
                .setMessage(contentMsg)
                .setNegativeButton(R.string.tCancel, null)
                .setPositiveButton(R.string.tOk) { _, _ ->
                    presenter.resetColorsToDefaultValues()
                }
                .setCancelable(true)

            dialog = builder.create()
        } else {
            dialog = super.createDialog(which, data)
        }

        return dialog
    }
}
