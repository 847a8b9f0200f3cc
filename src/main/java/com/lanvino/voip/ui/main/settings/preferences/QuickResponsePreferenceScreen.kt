/*
 * Shows an editable list of quick-response texts along with a call reminder switch and its delay.
 * onCreate sets up a vertical recycler whose adapter is fed from presenter.data, and onStart
 * attaches the click handlers and subscribes to the presenter, with onStop unsubscribing again.
 * Add, edit and remove each go through a dialog built in createDialog, which is keyed by a dialog
 * id and a Bundle carrying the item and a MODE. Accepted changes are written through
 * quickResponseHelper and followed by updateUI, which re-reads the helper and resets the adapter.
 * The reminder delay is chosen on a separate screen shown as a dialog, and its message back
 * triggers a refresh.
 */
package com.lanvino.voip.ui.main.settings.preferences

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanvino.common.controller.phone.QuickResponsePreferenceItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R
import com.lanvino.voip.databinding.QuickResponsePreferenceLayoutBinding
import com.lanvino.voip.ui.main.misc.EMainScreenList

class QuickResponsePreferenceScreen
    : AbstractScreen<QuickResponsePreferencePresenter, QuickResponsePreferenceLayoutBinding>() {

    companion object {
        private const val KEY_QUICK_RESPONSE_ITEM = "KEY_QUICK_RESPONSE_ITEM"
        private const val KEY_MODE = "KEY_MODE"

        /**
         * Dialog ids are resource ids, so they cannot clash with other dialog ids defined as
         * resources.
         */
        private const val QUICK_ITEM_DIALOG = R.id.dialog_quick_item
        private const val QUICK_REMOVE_ITEM_DIALOG = R.id.dialog_quick_remove_item
        private const val KEY_RECYCLER_STATE = "QuickResponsePreferenceScreen.KEY_RECYCLER_STATE"

        private const val TAG = "QuickResponsePreferenceScreen"
    }

    private lateinit var mLayoutManager: PatchedLinearLayoutManager
    private lateinit var mAdapter: QuickResponsePreferenceAdapter

    // Resolved from BriaGraph on every access rather than being held in a field.
    val quickResponseHelper: QuickResponseHelper
        get() = BriaGraph.quickResponseHelper

    override fun getTitle() = activity.getString(R.string.tDeclineOptions)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) =
        QuickResponsePreferenceLayoutBinding.inflate(inflater)!!

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // General configuration
        mLayoutManager = PatchedLinearLayoutManager(activity,
            LinearLayoutManager.VERTICAL, false)
        with(binding.quickResponseRecycler) {
            layoutManager = mLayoutManager
        }

        // Tapping a row opens the edit dialog, and tapping its remove control opens the delete
        // confirmation.
        mAdapter = QuickResponsePreferenceAdapter({ onItemClicked(it) }, { onRemoveItemClicked(it) })
        mAdapter.setData(presenter.data)
        binding.quickResponseRecycler.adapter = mAdapter

        // Must run after mAdapter is assigned, because updateUI calls mAdapter.setData and the
        // lateinit field would otherwise throw.
        updateUI()
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        binding.quickResponseAddButton.onClick {
            val dataForDialog = Bundle().apply { putSerializable(KEY_MODE, MODE.ADD) }
            showDialog(QUICK_ITEM_DIALOG, dataForDialog)
        }
        // Stores the switch's own current state, while the container handler below stores the
        // inverse because a tap there does not go through the switch; updateUI then sets the
        // switch from the stored value.
        binding.callReminderSwitchId.onClick {
            quickResponseHelper.storeCallReminderEnabled(binding.callReminderSwitchId.isChecked)
            updateUI()
        }
        binding.callReminderContainterEnabled.onClick {
            quickResponseHelper.storeCallReminderEnabled(!binding.callReminderSwitchId.isChecked)
            updateUI()
        }
        binding.callReminderContainter.onClick {
            showScreenForResult(EMainScreenList.CALL_REMINDER_DELAY_SCREEN)
        }

        // Paired with the unsubscribe in onStop, so the subscription only lasts while the screen
        // is started.
        presenter.subscribe(this as IPresenterObserver<Any>)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        // Only the delay screen gets this custom dialog style, and every other screen falls back
        // to the default holder.
        if (whichScreen == EMainScreenList.CALL_REMINDER_DELAY_SCREEN) {
            return ScreenHolderDialog.builder(activity)
                .screen(whichScreen)
                .style(5)
                .bundle(data)
                .build()
        }
        return super.createDialogForResult(whichScreen, data)
    }

    private fun onItemClicked(item: QuickResponsePreferenceItem) {
        val dataForDialog = Bundle().apply {
            putSerializable(KEY_QUICK_RESPONSE_ITEM, item)
            putSerializable(KEY_MODE, MODE.EDIT)
        }
        showDialog(QUICK_ITEM_DIALOG, dataForDialog)
    }

    private fun onRemoveItemClicked(item: QuickResponsePreferenceItem) {
        showDialog(QUICK_REMOVE_ITEM_DIALOG, Bundle().apply {
            putSerializable(KEY_QUICK_RESPONSE_ITEM, item)
        })
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // Either value may be null. The add bundle carries only the mode, so item is null, and the
        // remove bundle carries only the item, so mode is null.
        val item = data?.getSerializable(KEY_QUICK_RESPONSE_ITEM) as QuickResponsePreferenceItem?
        val mode = data?.getSerializable(KEY_MODE) as MODE?
        if (which == QUICK_ITEM_DIALOG) {
            // In edit mode the field is prefilled with the item's text, and in add mode it starts
            // empty because item is null.
            val inputText = EditText(activity).apply {
                setText(item?.text)
            }
            // Focus is taken at once, but the soft keyboard is requested through a post that runs
            // 250 ms later.
            showKeyboard(inputText)
            return AlertDialog.Builder(activity)
                .setView(inputText)
                .setNegativeButton(R.string.tCancel, null)
                .setPositiveButton(R.string.tOk) { _, _ ->
                    if (inputText.text == null || inputText.text.isEmpty()) {
                        // Empty input closes the dialog and changes nothing.
                        dismissDialog(which)
                        return@setPositiveButton
                    }
                    // A null mode falls into the else branch, so OK then writes nothing.
                    when (mode) {
                        MODE.ADD -> {
                            if (inputText.text.toString().isNotEmpty()) {
                                val newItem = QuickResponsePreferenceItem(inputText.text.toString(), false)
                                quickResponseHelper.addQuickResponseItem(newItem)
                                updateUI()
                            }
                        }

                        MODE.EDIT -> {
                            // Unchanged text is not written back; for example, opening "Busy" and
                            // pressing OK without edits just dismisses the dialog.
                            if (inputText.text.toString() == item!!.text) {
                                dismissDialog(which)
                                return@setPositiveButton
                            }

                            val modifiedItem = QuickResponsePreferenceItem(inputText.text.toString(), false)
                            // The old text is the lookup key, so renaming "Busy" to "Call later"
                            // passes "Busy" plus a new item holding "Call later".
                            quickResponseHelper.modifyQuickResponseItem(item.text, modifiedItem)
                            updateUI()
                        }

                        else -> {
                            // ignore
                        }
                    }
                }
                .setCancelable(false)
                .create()
        } else if (which == QUICK_REMOVE_ITEM_DIALOG) {
            return AlertDialog.Builder(activity)
                .setMessage(getString(R.string.tChatRoomRemove) + " " + item?.text + " " + "quick response?")
                .setNegativeButton(R.string.tNo, null)
                .setPositiveButton(R.string.tYes) { _, _ ->
                    val text = item!!.text
                    // Items are addressed by their text here, the same way as in
                    // modifyQuickResponseItem.
                    quickResponseHelper.removeQuickResponseItem(text)
                    updateUI()
                }
                .setCancelable(false)
                .create()
        } else {
            return super.createDialog(which, data)
        }
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        post({
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, 0)
        }, 250)
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only messages from the delay screen cause a refresh, which picks up a newly chosen delay
        // for the label.
        if (sender == EMainScreenList.CALL_REMINDER_DELAY_SCREEN) {
            updateUI()
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun getPresenterClass() = QuickResponsePreferencePresenter::class.java

    // Re-reads the switch state, the delay label and the list from the current stored values, so
    // it can be called after any write.
    fun updateUI() {
        binding.callReminderSwitchId.isChecked = quickResponseHelper.callReminderEnabled
        binding.callReminderDelayLabel.text = quickResponseHelper.switchIntDelayToString(quickResponseHelper.callReminderDelay)

        if (quickResponseHelper.callReminderEnabled) {
            binding.callReminderContainter.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the container's layout space, so the rows below do not shift when
            // the reminder is turned off.
            binding.callReminderContainter.visibility = View.INVISIBLE
        }

        // Hands the adapter presenter.data again, so list edits made through the helper show up in
        // the list.
        mAdapter.setData(presenter.data)
    }

    // Passed in dialog Bundles with putSerializable, which works because Kotlin enums are
    // Serializable.
    enum class MODE {
        ADD, EDIT
    }
}
