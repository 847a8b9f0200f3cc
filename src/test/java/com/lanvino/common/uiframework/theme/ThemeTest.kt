/*
 * Checks that Theme sets the night mode from the SelectedTheme setting and follows later changes
 * to it. It also checks that the preferences dialog stores the picked theme and calls back. Theme
 * tracks the setting in a MainScope, which the test cancels at the end.
 */
package com.lanvino.common.uiframework.theme

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.screens.TestActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    @Test
    fun nightModeFollowsTheSettingAndTheChooserStoresTheChoice() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val settings = Settings.get(activity)
        val scope = MainScope()
        // Theme receives string lookup, the scope it tracks the setting in, and the settings
        // store.
        val theme = Theme(activity::getString, scope, settings)
        theme.applyThemeAndTrackTheSetting()
        settings.set(ESetting.SelectedTheme, ESelectedTheme.Dark)
        // Idles the main looper so the tracked setting change is applied before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        var picked = false
        val dialog = theme.createDialogForPreferences(activity) { picked = true } as AlertDialog
        dialog.show()
        // Clicking item 0 picks Light, which is stored and switches night mode off.
        dialog.listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picked)
        assertEquals(ESelectedTheme.Light, settings.getEnum(ESetting.SelectedTheme, ESelectedTheme::class.java))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        scope.cancel()
    }
}
