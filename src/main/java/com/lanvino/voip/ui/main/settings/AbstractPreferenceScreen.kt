package com.lanvino.voip.ui.main.settings

import android.app.AlertDialog
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.CustomGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.EPrefType
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment

/**
 * A screen of preference pages, one shown at a time below the toolbar. A plain row opens the page of its element; a
 * check box toggles; a text or list row asks for its value in a dialog. Each new value goes through the presenter's
 * validate before it is written; a refused one shows the reason. A dynamic group lists its rows under its own row,
 * which adds one; a row is edited on click and removed on long click. Up goes to the parent page.
 */
@Suppress("DEPRECATION")
abstract class AbstractPreferenceScreen<P : AbstractPreferencePresenter, B : ViewBinding> : AbstractScreen<P, B>() {

    /** A page: the element of the row that opens it on its [parent] page, its title and its XML. */
    class PreferencePage(val guiElement: IGuiElement, val titleRes: Int, val xmlRes: Int, val parent: PreferencePage?)

    /** The pages; the first is the one the screen opens with. */
    abstract fun getPreferencePages(): List<PreferencePage>

    private val pages by lazy { getPreferencePages() }
    private var page: PreferencePage? = null
    private var fragment: CpcPreferenceFragment? = null
    private lateinit var rows: LinearLayout

    override fun getTitle(): String = getString((page ?: pages.first()).titleRes)

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        presenter.prepareData()
        rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(ScrollView(activity).apply { addView(rows) })
        showPage(pages.first())
    }

    private fun showPage(newPage: PreferencePage) {
        page = newPage
        fragment = CpcPreferenceFragment(activity, newPage.xmlRes)
        refresh()
        updateTitle()
        updateUpNavigation()
    }

    /** Below the first page, up goes to the parent page. */
    override fun getToolbarNavigationAction(): ToolbarNavigationAction =
        if (page?.parent != null) ToolbarNavigationAction.Up else super.getToolbarNavigationAction()

    /** Shows the page's visible rows with their values as the presenter gives them now. */
    private fun refresh() {
        rows.removeAllViews()
        fragment!!.prefs.filter { presenter.getPreferenceVisibility(it.guiElement) != EGuiVisibility.Hidden }.forEach { info ->
            updateValue(info)
            addRow(info.preference, null) { onPreferenceClick(info) }
            if (info.type != EPrefType.DynamicGroup) return@forEach
            val group = info.guiElement
            for (index in 0 until presenter.getDynamicCount(group)) {
                val row = PrefInfo(CustomGuiElement(group), EPrefType.EditText, Preference(activity))
                row.preference.title = presenter.getStringValue(group, index)
                addRow(row.preference, { presenter.removeDynamicElement(group, index) }) {
                    edit(row, row.preference.title) { presenter.updateStringValue(group, index, it) }
                }
            }
        }
    }

    private fun addRow(preference: Preference, onLongClick: (() -> Unit)?, onClick: () -> Unit) {
        rows.addView(preference.getView(null, rows).apply {
            setOnClickListener { onClick() }
            onLongClick?.let { remove -> setOnLongClickListener { remove(); true } }
        })
    }

    private fun updateValue(info: PrefInfo) {
        val element = info.guiElement
        when (info.type) {
            EPrefType.CheckBox -> (info.preference as CheckBoxPreference).isChecked = presenter.getBoolValue(element)
            EPrefType.EditText -> info.preference.summary = presenter.getStringValue(element)
            EPrefType.List -> {
                val value = presenter.getStringValue(element)
                val (labels, values) = listEntries(element)
                info.preference.summary = labels.getOrNull(values.indexOf(value)) ?: value
            }
            else -> {}
        }
        postProcessUpdateValue(info)
    }

    /** Called after a row got its value from the presenter. */
    open fun postProcessUpdateValue(info: PrefInfo) {}

    private fun listEntries(element: IGuiElement): Pair<ArrayList<String>, ArrayList<String>> {
        val entries = ArrayList<String>()
        val values = ArrayList<String>()
        if (presenter.shouldUpdateListPreferenceEntries(element)) presenter.updateListPreferenceEntries(element, entries, values)
        return entries to values
    }

    /** The row was clicked: opens its page, toggles it, or asks for its value. */
    open fun onPreferenceClick(preference: PrefInfo?): Boolean {
        val info = preference ?: return false
        val element = info.guiElement
        when (info.type) {
            EPrefType.Preference -> pages.firstOrNull { it.guiElement === element }?.let { showPage(it) }
            EPrefType.CheckBox -> (!presenter.getBoolValue(element)).let { submit(element, it) { presenter.updateBoolValue(element, it) } }
            EPrefType.EditText -> edit(info, presenter.getStringValue(element)) { presenter.updateStringValue(element, it) }
            EPrefType.List -> {
                val (labels, values) = listEntries(element)
                AlertDialog.Builder(activity).setTitle(info.preference.title).setItems(labels.toTypedArray()) { _, which ->
                    submit(element, values[which]) { presenter.updateStringValue(element, values[which]) }
                }.show()
            }
            EPrefType.DynamicGroup -> {
                presenter.addDynamicElement(element)
                refresh()
            }
        }
        return true
    }

    private fun edit(info: PrefInfo, current: CharSequence?, write: (String) -> Unit) {
        val input = EditText(activity).apply { setText(current) }
        AlertDialog.Builder(activity).setTitle(info.preference.title).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> input.text.toString().let { submit(info.guiElement, it) { write(it) } } }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun submit(element: IGuiElement, value: Any, write: () -> Unit) {
        val result = presenter.validate(element, value)
        if (result.valid) write() else result.message?.let { toastLong(it) }
        refresh()
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
    }

    override fun onStop(activityFinishing: Boolean) {
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == AbstractPreferencePresenter.Events.REFRESH) refresh()
    }

    override fun onUpNavigationClicked(view: View?) {
        page?.parent?.let { showPage(it) } ?: super.onUpNavigationClicked(view)
    }

    override fun onDestroy(activityFinishing: Boolean) {
        presenter.saveData()
        super.onDestroy(activityFinishing)
    }
}
