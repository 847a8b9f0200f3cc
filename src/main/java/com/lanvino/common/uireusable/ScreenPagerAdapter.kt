package com.lanvino.common.uireusable

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanvino.common.uiframework.popups.ScreenHolder
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uiframework.screens.ScreenManager

/**
 * Pages of screens: each page is the screen of one descriptor, made by the screen manager when the pager needs the
 * page (with [bundle] for its onCreate) and ended when the pager drops it. Only the selected page's screen is
 * resumed; the others stay paused.
 */
class ScreenPagerAdapter(
    private val screenManager: ScreenManager,
    screens: Array<out IScreenEnum>,
    private val bundle: Bundle?
) : PagerAdapter(), ScreenHolder {

    val screens: List<IScreenEnum> = screens.toList()
    private var selected = 0

    fun getScreenDescriptor(position: Int): IScreenEnum? = screens.getOrNull(position)

    /** Resumes the screen at [selectedPosition] and pauses the other pages. */
    fun updateScreenStates(selectedPosition: Int) {
        selected = selectedPosition
        screens.forEachIndexed { position, descriptor ->
            screenManager.getScreen(descriptor)?.let { screenManager.setPaused(it, position != selected) }
        }
    }

    override fun getCount() = screens.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        screenManager.show(screens[position], container, this, bundle, position != selected)

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) =
        screenManager.synchronousHide(obj as AbstractScreen<*, *>, container)

    override fun isViewFromObject(view: View, obj: Any) = (obj as AbstractScreen<*, *>).layout === view
}
