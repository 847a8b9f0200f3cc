package com.lanvino.voip.ui.call.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.R

/** The call audio outputs as the call controls show them, each with its icon and name. */
enum class EAudioOutput(val output: EPhoneAudioOutput, private val icon: Int, val label: Int) {
    EARPIECE(EPhoneAudioOutput.eEarpiece, R.drawable.ic_audio_earpiece, R.string.tAudioEarpiece),
    SPEAKER(EPhoneAudioOutput.eSpeakerPhone, R.drawable.ic_audio_speaker, R.string.tSpeaker),
    BLUETOOTH(EPhoneAudioOutput.eBluetooth, R.drawable.ic_audio_bluetooth, R.string.tAudioBluetooth);

    /** The icon in the colour of [setting]. */
    fun loadPlainIcon(context: Context, setting: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable =
        coloring.colorDrawable(ContextCompat.getDrawable(context, icon)!!, Coloring.decodeColor(settings.getStr(setting)))

    /** The icon for a background in the colour of [setting]: in that colour's contrast colour. */
    fun loadContrastIcon(context: Context, setting: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable =
        coloring.colorDrawable(ContextCompat.getDrawable(context, icon)!!, contrast(setting, settings))

    /** The contrast icon with the expand arrow: the output is picked from a list. */
    fun loadContrastSpinnerIcon(context: Context, setting: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable =
        LayerDrawable(arrayOf(loadContrastIcon(context, setting, coloring, settings),
            coloring.colorDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_expand)!!, contrast(setting, settings))))

    private fun contrast(setting: ESetting, settings: ISettingsReader<ESetting>) =
        Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(setting)))

    companion object {
        @JvmStatic
        fun findByMediaInfo(output: EPhoneAudioOutput): EAudioOutput = entries.first { it.output == output }
    }
}
