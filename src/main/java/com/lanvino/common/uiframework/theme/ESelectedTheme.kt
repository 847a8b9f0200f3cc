package com.lanvino.common.uiframework.theme

import androidx.appcompat.app.AppCompatDelegate
import com.lanvino.common.R

/** The theme the user chose (setting SelectedTheme), with the night mode it sets and its name in the chooser. */
enum class ESelectedTheme(val nightMode: Int, val stringRes: Int) {
    Light(AppCompatDelegate.MODE_NIGHT_NO, R.string.tThemeLight),
    Dark(AppCompatDelegate.MODE_NIGHT_YES, R.string.tThemeDark),
    SystemDefault(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.tThemeSystemDefault)
}
