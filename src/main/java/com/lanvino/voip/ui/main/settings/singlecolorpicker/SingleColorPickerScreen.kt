/*
 * A screen that edits one colour as three red, green and blue seek bars and shows it in a preview
 * view. onCreate reads the target setting and the start colour from the bundle, splits the colour
 * onto the bars, and only then attaches listeners that repaint the preview. The color getter
 * recomputes from the bars on each read, so the preview and the returned Result both follow the
 * bars' current positions.
 */
package com.lanvino.voip.ui.main.settings.singlecolorpicker

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Picks one colour (shown for a result): the red, green and blue of the colour given as "SingleColorPickerPresenter.Color",
 * with a preview. OK answers a [Result] for the setting given as "SingleColorPickerPresenter.Setting".
 */
class SingleColorPickerScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {

    /**
     * Returned to the caller through dismissWithObjectResult; setting identifies which preference
     * the packed colour int belongs to.
     */
    class Result(val setting: ESetting, val color: Int)

    private lateinit var setting: ESetting
    private lateinit var bars: List<SeekBar>
    /**
     * Builds an opaque colour from the bars in red, green, blue order. For example, bars at 51,
     * 102 and 153 give 0xFF336699.
     */
    private val color get() = Color.rgb(bars[0].progress, bars[1].progress, bars[2].progress)

    /**
     * The plain base presenter is enough here: the screen keeps its state in its views, and
     * presenter events are ignored below.
     */
    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSelectColors)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        // ViewBinding has a single getRoot method, so the lambda makes the inflated view the
        // binding's root.
        val view = inflater.inflate(R.layout.single_color_picker_screen, null)
        return ViewBinding { view }
    }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        // The bundle is required: a null bundle throws here, and so does a value that is not an
        // ESetting.
        setting = data!!.getSerializable(KEY_SETTING) as ESetting
        val preview = layout.findViewById<View>(R.id.single_color_picker_preview)
        // getInt gives 0 when the key is missing, so all three bars would then start at 0.
        val start = data.getInt(KEY_COLOR)
        bars = listOf(R.id.single_color_picker_red, R.id.single_color_picker_green, R.id.single_color_picker_blue).map { layout.findViewById(it) }
        // Bars are set before any listener exists, so no listener fires for these changes. That is
        // why the preview is painted explicitly on the next line.
        listOf(Color.red(start), Color.green(start), Color.blue(start)).forEachIndexed { i, value -> bars[i].progress = value }
        preview.setBackgroundColor(color)
        bars.forEach {
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Repaints on every change, whether the user made it or code did, since fromUser
                // is not checked.
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = preview.setBackgroundColor(color)
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
        // The colour is read when OK is clicked, so the result holds the bars' final positions.
        layout.findViewById<View>(R.id.single_color_picker_ok).onClick { dismissWithObjectResult(Result(setting, color)) }
    }

    private companion object {
        const val KEY_COLOR = "SingleColorPickerPresenter.Color"
        const val KEY_SETTING = "SingleColorPickerPresenter.Setting"
    }
}
