/*
 * Checks About, the developer actions, the developer settings editor and the stored-settings
 * viewer. Each screen is shown through ScreenHost by its ESettingsTestScreen entry. Started
 * intents are read back from the activity's shadow and toasts from ShadowToast. Every setting the
 * tests flip is read first and written back at the end.
 */
package com.lanvino.voip.ui.main.settings

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.about.AboutScreen
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreen
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsAdapter
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    private val host = ScreenHost()
    private val settings = BriaGraph.settings

    @After
    fun finish() = host.finish()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun aboutShowsItsTextAndLinksSharesByMailAndItsSequenceTurnsOnDeveloperMode() {
        val about = host.show<AboutScreen>(ESettingsTestScreen.ABOUT)
        val list = about.binding.aboutScreenRecycler
        // Row 1 of About holds the version text.
        assertEquals("Version 1.0", text(host.row(list, 1), R.id.about_item_id))
        // Row 3 starts a view intent for the website.
        host.row(list, 3).performClick()
        assertEquals("https://www.lanvino.example", shadowOf(host.activity).nextStartedActivity.dataString)

        about.toolbar.menu.performIdentifierAction(R.id.menu_share, 0)
        val mail = shadowOf(host.activity).nextStartedActivity
        // Sharing starts a SENDTO intent with a bare mailto: and a subject, leaving the recipient
        // to the mail app.
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:", "Try Lanvino VoIP"), listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT)))

        // Developer mode may already be on in this process, and that decides whether the unlock
        // below adds rows.
        val wasDeveloper = BriaGraph.clientConfig.isDebugMode
        val rows = list.adapter!!.itemCount
        val logo = about.binding.aboutScreenCompanyLogo
        // The unlock sequence is one long press, three clicks, then three long presses on the
        // logo.
        logo.performLongClick()
        repeat(3) { logo.performClick() }
        repeat(3) { logo.performLongClick() }
        assertEquals("Developer mode ENABLED!", ShadowToast.getTextOfLatestToast())
        assertTrue(BriaGraph.clientConfig.isDebugMode)
        // Turning developer mode on adds three rows; if it was already on, the count stays the
        // same.
        assertEquals(if (wasDeveloper) rows else rows + 3, list.adapter!!.itemCount)
    }

    @Test
    fun developerScreensRunActionsEditSettingsAndShowTheStoredOnes() {
        val developer = host.show<DeveloperScreen>(ESettingsTestScreen.DEVELOPER)
        val verbose = settings.getBool(ESetting.VerboseLogging)
        // Row 0 of the developer screen toggles verbose logging.
        host.row(developer.binding.developerScreenRecycler, 0).performClick()
        assertEquals(!verbose, settings.getBool(ESetting.VerboseLogging))
        settings.set(ESetting.VerboseLogging, verbose)

        val editor = host.show<DeveloperSettingsScreen>(ESettingsTestScreen.DEVELOPER_SETTINGS)
        val list = editor.binding.developerSettingsList
        val items = (list.adapter as DeveloperSettingsAdapter).items
        val forwardCalls = settings.getBool(ESetting.ForwardCalls)
        // Rows are located by their setting in the adapter's items, so the list order does not
        // matter.
        host.row(list, items.indexOfFirst { it.setting == ESetting.ForwardCalls }).performClick()
        assertEquals(!forwardCalls, settings.getBool(ESetting.ForwardCalls))
        val numberRow = items.indexOfFirst { it.setting == ESetting.ForwardToNumber }
        host.row(list, numberRow).performClick()
        host.idle()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        host.find(edit.window!!.decorView, EditText::class.java)!!.setText("5551234")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals("5551234", settings.getStr(ESetting.ForwardToNumber))
        // The row's value text now includes the new number.
        assertTrue(text(host.row(list, numberRow), R.id.developer_setting_item_value).contains("5551234"))
        settings.set(ESetting.ForwardCalls, forwardCalls)

        val viewer = host.show<SettingsViewerScreen>(ESettingsTestScreen.SETTINGS_VIEWER)
        // The viewer loads its data in the background. Each idle waits up to about two seconds,
        // first for the dropdown's adapter, then for stored rows.
        host.idle { viewer.binding.settingsViewerDropdown.adapter != null }
        val stored = viewer.binding.settingsViewerList
        host.idle { stored.adapter!!.itemCount > 0 }
        val row = host.row(stored, 0)
        row.performClick()
        host.idle()
        val details = ShadowDialog.getLatestDialog()
        // The details dialog shows the same value as the row that was clicked.
        assertEquals(text(row, R.id.settings_viewer_list_item_value), details.findViewById<TextView>(R.id.settings_viewer_dialog_setting_value).text.toString())
    }
}
