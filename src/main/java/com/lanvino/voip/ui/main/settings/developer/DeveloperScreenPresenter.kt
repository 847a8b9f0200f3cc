package com.lanvino.voip.ui.main.settings.developer

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/** The developer screen's rows: a developer action (verbose logging on/off) and sample rows to scroll and move. */
class DeveloperScreenPresenter : AbstractPresenter() {

    /** A row; one with [func] runs it when tapped. */
    class Item(val icon: Int, val name: String, val func: (() -> Unit)? = null)

    val items: MutableList<Item> = mutableListOf(
        Item(R.drawable.ic_checkmark, "Verbose logging on/off") {
            BriaGraph.settings.run { set(ESetting.VerboseLogging, !getBool(ESetting.VerboseLogging)) }
        }
    ).apply { (1..SAMPLES).mapTo(this) { Item(R.drawable.more_about, "Sample $it") } }

    fun removeItemAt(index: Int) = items.removeAt(index)

    fun addItemAt(index: Int, item: Item) = items.add(index, item)

    fun call(func: () -> Unit) = func()

    private companion object {
        const val SAMPLES = 20
    }
}
