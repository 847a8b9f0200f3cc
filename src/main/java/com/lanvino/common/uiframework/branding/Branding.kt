package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.DialerButton
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.rx.StringSettingStateFlow
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Paints views in the colours of the colour settings (read at each call, so a recolour after a change applies the
 * new value). "Contrast" is black or white, whichever reads on the setting's colour.
 */
class Branding(private val settings: Settings, scope: CoroutineScope) {

    /** The brand colour (setting ColorBrandDefault), kept current. */
    val colorBrandTint: StateFlow<Int> = StringSettingStateFlow(scope, settings, ESetting.ColorBrandDefault).stateFlow
        .map { Coloring.decodeColor(it) }
        .stateIn(scope, SharingStarted.Eagerly, color(ESetting.ColorBrandDefault))

    private fun color(setting: ESetting) = Coloring.decodeColor(settings.getStr(setting))

    private fun contrast(setting: ESetting) = Coloring.getContrastColor(color(setting))

    private fun pressedList(normal: Int, pressed: Int) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
        intArrayOf(pressed, normal)
    )

    fun colorBackgroundSolid(view: View, setting: ESetting) = view.setBackgroundColor(color(setting))

    fun colorText(view: TextView, setting: ESetting) = view.setTextColor(color(setting))

    fun colorTextContrasted(view: TextView, setting: ESetting) = view.setTextColor(contrast(setting))

    /** Text in [normal]; while pressed, in the contrast of [pressed]. */
    fun colorTextContrastedStateList(view: TextView, normal: ESetting, pressed: ESetting) =
        view.setTextColor(pressedList(color(normal), contrast(pressed)))

    /** A ripple of the setting's colour confined to the view, over its present background. */
    fun rippleOnTouchBounded(view: View, setting: ESetting) {
        view.background = RippleDrawable(ColorStateList.valueOf(color(setting)), view.background, ColorDrawable(Color.WHITE))
    }

    /** A ripple of the setting's colour that spreads beyond the view (for icons). */
    fun rippleOnTouchUnbounded(view: View, setting: ESetting) {
        view.background = RippleDrawable(ColorStateList.valueOf(color(setting)), null, null)
    }

    /** The image in [normal]; while pressed, in the contrast of [pressed]. */
    fun colorImageViewWithContrastTintWhenClicked(view: ImageView, normal: ESetting, pressed: ESetting) {
        view.imageTintList = pressedList(color(normal), contrast(pressed))
    }

    /** The image in the contrast of [normal]; while pressed, in the contrast of [pressed]. */
    fun colorImageViewWithContrastTintBothForNormalAndClicked(view: ImageView, normal: ESetting, pressed: ESetting) {
        view.imageTintList = pressedList(contrast(normal), contrast(pressed))
    }

    /** The logo in the setting's colour, unless the branding keeps logos as drawn (UseRawLogoImages). */
    fun colorLogo(view: ImageView, setting: ESetting) {
        view.imageTintList = if (settings.getBool(ESetting.UseRawLogoImages)) null else ColorStateList.valueOf(color(setting))
    }

    fun colorDialerButton(button: DialerButton) {
        val text = pressedList(color(ESetting.ColorPhoneText), contrast(ESetting.ColorPhoneSelection))
        button.setTextColor(text)
        button.compoundDrawableTintList = text
        rippleOnTouchUnbounded(button, ESetting.ColorPhoneSelection)
    }

    /** Tabs on the toolbar colour: text and indicator in its contrast, unselected text faded. */
    fun colorTabLayout(tabs: TabLayout) {
        val onBar = contrast(ESetting.ColorNavBar)
        tabs.setBackgroundColor(color(ESetting.ColorNavBar))
        tabs.setTabTextColors(Color.argb(0xB3, Color.red(onBar), Color.green(onBar), Color.blue(onBar)), onBar)
        tabs.tabIconTint = ColorStateList.valueOf(onBar)
        tabs.setSelectedTabIndicatorColor(onBar)
    }

    fun colorFloatingActionButton(fab: FloatingActionButton, setting: ESetting) {
        fab.backgroundTintList = ColorStateList.valueOf(color(setting))
        fab.imageTintList = ColorStateList.valueOf(contrast(setting))
    }
}
