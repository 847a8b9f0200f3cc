package com.lanvino.voip.ui.call.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import androidx.appcompat.content.res.AppCompatResources
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.R

/** A call's audio output as the call controls show it: its icon in a colour setting's colour, or in the one that reads on it. */
enum class EAudioOutput(private val phoneOutput: EPhoneAudioOutput, private val icon: Int) {
    EARPIECE(EPhoneAudioOutput.eEarpiece, R.drawable.ic_audio_earpiece),
    SPEAKER(EPhoneAudioOutput.eSpeakerPhone, R.drawable.ic_audio_speaker),
    BLUETOOTH(EPhoneAudioOutput.eBluetooth, R.drawable.ic_audio_bluetooth);

    fun loadPlainIcon(context: Context, setting: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable =
        coloring.colorDrawable(load(context, icon), Coloring.decodeColor(settings.getStr(setting)))

    fun loadContrastIcon(context: Context, setting: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable =
        coloring.colorDrawable(load(context, icon), contrast(setting, settings))

    /** The contrast icon with the arrow telling that a list of outputs opens. */
    fun loadContrastSpinnerIcon(context: Context, setting: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable {
        val arrow = coloring.colorDrawable(load(context, R.drawable.ic_arrow_expand), contrast(setting, settings))
        return LayerDrawable(arrayOf(loadContrastIcon(context, setting, coloring, settings), arrow)).apply {
            setLayerGravity(1, Gravity.BOTTOM or Gravity.END)
            setLayerSize(1, arrow.intrinsicWidth / 2, arrow.intrinsicHeight / 2)
        }
    }

    private fun load(context: Context, id: Int) = AppCompatResources.getDrawable(context, id)!!

    private fun contrast(setting: ESetting, settings: ISettingsReader<ESetting>) =
        Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(setting)))

    companion object {
        /** The output the phone controller names. */
        @JvmStatic
        fun findByMediaInfo(output: EPhoneAudioOutput): EAudioOutput = entries.first { it.phoneOutput == output }
    }
}
