/*
 * Stores, applies and reports the light or dark theme choice. applyThemeAndTrackTheSetting applies
 * the stored ESelectedTheme through AppCompatDelegate, then collects selectedThemeStateFlow in
 * scope and reapplies each emitted value on the main dispatcher. The dialog writes the user's pick
 * back through saveUsersChoice, and that setting change is how a new theme gets applied.
 * getActiveTheme and the analytics use the activity's current configuration instead of the
 * setting, so SystemDefault reports whichever mode the device is actually in.
 */
package com.lanvino.common.uiframework.theme

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.ui.CreateDialogThreadCheck
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.EnumSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Theme(
    private val getString: (Int) -> String,
    private val scope: CoroutineScope,
    private val settings: Settings,
) {
    /**
     * Created in scope when Theme is constructed, so it exists before applyThemeAndTrackTheSetting
     * collects it.
     */
    private val selectedThemeStateFlow =
        EnumSettingStateFlow(scope, settings, ESetting.SelectedTheme, ESelectedTheme::class.java)

    /**
     * Read from settings on every access, not cached.
     */
    private val selectedTheme
        get() = settings.getEnum(ESetting.SelectedTheme, ESelectedTheme::class.java)

    /**
     * Only UI_MODE_NIGHT_YES maps to Dark; night-no and undefined both count as Light.
     */
    fun getActiveTheme(abstractActivity: AbstractActivity) =
        when (abstractActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> ETheme.Dark
            else -> ETheme.Light
        }

    @SuppressLint("WrongConstant")
    fun applyThemeAndTrackTheSetting() {
        Log.d("Theme", "Setting $selectedTheme")
        // Applied at once so the theme is set before the collector below first runs.
        AppCompatDelegate.setDefaultNightMode(selectedTheme.nightMode)
        scope.launch {
            selectedThemeStateFlow.stateFlow.collect { settingsSelectedTheme ->
                withContext(Dispatchers.Main) {
                    Log.d("Theme", "Setting $settingsSelectedTheme")
                    AppCompatDelegate.setDefaultNightMode(settingsSelectedTheme.nightMode)
                }
            }
        }
    }

    fun sendAnalytics(activity: AbstractActivity) {
        val selectedTheme = when (getActiveTheme(activity)) {
            ETheme.Light -> "Light"
            ETheme.Dark -> "Dark"
        }

        Analytics.send(
            "color_theme",
            "mode",
            selectedTheme
        )
    }

    fun createDialogForPreferences(
        activity: AbstractActivity,
        itemSelected: () -> Unit
    ): Dialog {
        CreateDialogThreadCheck.check()
        val availableItems = listOf(ESelectedTheme.Light, ESelectedTheme.Dark, ESelectedTheme.SystemDefault)
        val dlg = AlertDialog.Builder(activity)
            .setTitle(R.string.tTheme)
        // which is the clicked row's index, and it matches availableItems because the labels are
        // mapped from that list in order.
        val listener = DialogInterface.OnClickListener { dialog, which ->
            saveUsersChoice(availableItems[which])
            itemSelected()
            dialog.dismiss()
        }
        // Fall back to the first item when the stored theme is not offered
        val selectedItem = availableItems.indexOf(selectedTheme).coerceAtLeast(0)
        dlg.setSingleChoiceItems(
            availableItems.map { getString(it.stringRes) }.toTypedArray(),
            selectedItem,
            listener
        )
        // A null listener means Cancel only closes the dialog and saves nothing.
        dlg.setNegativeButton(R.string.tCancel, null)
        return dlg.create()
    }

    fun saveUsersChoice(theme: ESelectedTheme) {
        settings.set(ESetting.SelectedTheme, theme)
        // When settings has a non-empty owner, the choice is written a second time through the
        // four-argument set, with an enum value built from SettingType.
        if (!settings.owner.isNullOrEmpty()) {
            val value = SettingType.Enum(ESelectedTheme::class.java).instance
            value.assign(theme)
            settings.set(ESetting.SelectedTheme, "", value, false)
        }
    }
}
