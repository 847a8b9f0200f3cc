/*
 * Checks settings screens hosted in ScreenHost's test activity: the settings list and what its
 * items open, the colour picker writing a brand colour and recolouring the toolbar, and the
 * quick-response editor with its reminder delay. The tests change the process-wide BriaGraph
 * settings and quick-response helper, so each one puts back what it altered. The theme is set
 * back, colours are reset through the menu, and the reminder is switched off. Dialogs are reached
 * as the latest one Robolectric recorded, and host.idle follows each step that posts work.
 */
package com.lanvino.voip.ui.main.settings

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.debugging.FeatureSwitcherDialog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.theme.ESelectedTheme
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.about.AboutScreen
import com.lanvino.voip.ui.main.settings.colorpicker.ColorPickerScreen
import com.lanvino.voip.ui.main.settings.preferences.QuickResponsePreferenceScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsNavigationTest {

    private val host = ScreenHost()
    private val settings = BriaGraph.settings

    @After
    fun finish() = host.finish()

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(list: ListView, title: Int) {
        // Items are matched by their displayed title, so a test names the entry it wants rather
        // than a position.
        val titles = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        list.performItemClick(null, titles.indexOf(host.activity.getString(title)), 0)
        host.idle()
    }

    @Test
    fun settingsListTheScreensAndOpenThemTheThemeChooserAndTheFeatureSwitcher() {
        // Developer mode is allowed before the screen is built. The nine items counted include the
        // developer-features entry picked at the end.
        BriaGraph.clientConfig.allowDevMode()
        host.show<SettingsScreen>(EMainScreenList.SETTINGS)
        val list = host.screens.getScreen(EMainScreenList.SETTINGS)!!.layout.findViewById<ListView>(R.id.settings_list)
        assertEquals(9, list.adapter.count)

        pick(list, R.string.tAbout)
        val about = host.screens.getScreen(EMainScreenList.ABOUT) as AboutScreen
        // About records SETTINGS, the screen it was opened from, as its parent.
        assertSame(EMainScreenList.SETTINGS, about.parent)
        host.activity.onBackPressed()
        host.idle()
        assertTrue(host.screens.getScreen(EMainScreenList.SETTINGS) != null)

        // The current theme is kept so that it can be restored after the dialog changes it.
        val theme = settings.getEnum(ESetting.SelectedTheme, ESelectedTheme::class.java)
        val list2 = host.screens.getScreen(EMainScreenList.SETTINGS)!!.layout.findViewById<ListView>(R.id.settings_list)
        pick(list2, R.string.tTheme)
        // Position 1 in the theme dialog selects Dark.
        latestAlert().listView.performItemClick(null, 1, 0)
        assertEquals(ESelectedTheme.Dark, settings.getEnum(ESetting.SelectedTheme, ESelectedTheme::class.java))
        settings.set(ESetting.SelectedTheme, theme)

        pick(list2, R.string.dev_features_title)
        assertTrue(ShadowDialog.getLatestDialog() is FeatureSwitcherDialog)
    }

    @Test
    fun theColourPickerChangesABrandColourAndTheBarsRecolour() {
        val picker = host.show<ColorPickerScreen>(EMainScreenList.COLOR_PICKER)
        val list = picker.binding.colorPickerScreenList
        // The row position is ColorNavBar's index among the ESetting entries whose names start
        // with "Color", taken in declaration order.
        val navBar = ESetting.entries.filter { it.name.startsWith("Color") }.indexOf(ESetting.ColorNavBar)
        host.row(list, navBar).performClick()
        host.idle()
        val single = host.screens.getScreen(EMainScreenList.SINGLE_COLOR_PICKER)!!.layout
        // Red 255, green 0 and blue 0 make pure red. It is stored with full alpha as #FFFF0000,
        // which equals Color.RED.
        listOf(R.id.single_color_picker_red, R.id.single_color_picker_green, R.id.single_color_picker_blue)
            .zip(listOf(255, 0, 0)) { id, value -> single.findViewById<SeekBar>(id).progress = value }
        single.findViewById<View>(R.id.single_color_picker_ok).performClick()
        host.idle()
        assertEquals("#FFFF0000", settings.getStr(ESetting.ColorNavBar))
        assertEquals(Color.RED, (picker.toolbar.background as ColorDrawable).color)

        // Reset asks for confirmation first. Its positive button brings ColorNavBar back to the
        // value SettingDefaults gives.
        picker.toolbar.menu.performIdentifierAction(R.id.miResetColors, 0)
        host.idle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(SettingDefaults.get(host.activity).getStr(ESetting.ColorNavBar), settings.getStr(ESetting.ColorNavBar))
    }

    @Test
    fun quickResponsesAreAddedEditedAndRemovedAndTheReminderDelayIsChosen() {
        val screen = host.show<QuickResponsePreferenceScreen>(EMainScreenList.QUICK_RESPONSES)
        val helper = BriaGraph.quickResponseHelper
        val list = screen.binding.quickResponseRecycler
        // Reads the helper's stored items rather than the rows, so the assertions check what was
        // saved.
        fun texts() = helper.quickResponseItems.map { it.text }
        // Types into the first EditText found in the latest dialog and confirms it. The idle
        // beforehand lets the dialog appear first.
        fun answer(text: String) {
            host.idle()
            val dialog = latestAlert()
            host.find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            host.idle()
        }
        // The existing responses are kept so that every check is relative to them, whatever the
        // defaults are.
        val before = texts()

        screen.binding.quickResponseAddButton.performClick()
        answer("On my way")
        assertEquals(before + "On my way", texts())
        assertEquals(before.size + 1, list.adapter!!.itemCount)

        // The added response is last, at index before.size.
        val row = host.row(list, before.size)
        row.findViewById<TextView>(R.id.quick_response_text).performClick()
        // Saving an empty text leaves the response as it was.
        answer("")
        assertEquals(before + "On my way", texts())
        // The row is fetched again because the list is redrawn after the edit.
        host.row(list, before.size).findViewById<TextView>(R.id.quick_response_text).performClick()
        answer("Running late")
        assertEquals(before + "Running late", texts())

        host.row(list, before.size).findViewById<View>(R.id.quick_response_remove_button).performClick()
        host.idle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(before, texts())

        // Enabling the reminder shows its delay container.
        screen.binding.callReminderContainterEnabled.performClick()
        assertTrue(helper.callReminderEnabled)
        assertEquals(View.VISIBLE, screen.binding.callReminderContainter.visibility)
        screen.binding.callReminderContainter.performClick()
        host.idle()
        host.screens.getScreen(EMainScreenList.CALL_REMINDER_DELAY_SCREEN)!!.layout.findViewById<View>(R.id.radio_six).performClick()
        host.idle()
        // The sixth option stores 60 minutes, which the label shows as "1 hour".
        assertEquals(60, helper.callReminderDelay)
        assertEquals("1 hour", screen.binding.callReminderDelayLabel.text.toString())
        // The helper outlives the test, so the reminder is switched off again here.
        helper.storeCallReminderEnabled(false)
    }
}
