package com.lanvino.voip.ui.main.settings

import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import java.util.AbstractList

/**
 * The data side of a preference screen: the value, visibility and list entries of each element of its pages, the
 * rows of its dynamic groups, and the checks and writes of edited values. The defaults read as empty and write nothing.
 */
abstract class AbstractPreferencePresenter : AbstractPresenter() {

    open fun getSettingsThatInfluenceVisibilities(): MutableSet<Any> = HashSet()

    open fun getVisibilities(): MutableMap<EGuiElement, EGuiVisibility>? = null

    /** As the visibilities map names it; an element it does not name is visible. */
    open fun getPreferenceVisibility(preference: IGuiElement): EGuiVisibility =
        getVisibilities()?.get(preference) ?: EGuiVisibility.Visible

    open fun shouldUpdateListPreferenceEntries(listPreference: IGuiElement) = false

    open fun updateListPreferenceEntries(listPreference: IGuiElement, entries: AbstractList<String>, entryValues: AbstractList<String>) {}

    open fun getDynamicCount(dynamicGroup: IGuiElement) = 0

    open fun addDynamicElement(dynamicGroup: IGuiElement) {}

    open fun removeDynamicElement(dynamicGroup: IGuiElement, index: Int) {}

    open fun getStringValue(preference: IGuiElement) = ""

    open fun getStringValue(dynamicGroup: IGuiElement, index: Int) = ""

    open fun getBoolValue(preference: IGuiElement) = false

    open fun updateStringValue(preference: IGuiElement, value: String) {}

    open fun updateStringValue(dynamicGroup: IGuiElement, index: Int, value: String) {}

    open fun updateBoolValue(preference: IGuiElement, value: Boolean) {}

    open fun validate(preference: IGuiElement, value: Any) = ValidateResult()

    /** Called when the screen is created, before its first page shows. */
    abstract fun prepareData()

    /** Called when the screen is destroyed. */
    abstract fun saveData()

    fun isNetworkAvailable() = BriaGraph.networkStateReceiver.activeNetworkEvent.hasNetwork

    /** Whether an edited value may be written; if not, [message] tells the user why. */
    class ValidateResult {
        var valid = true
        var message: String? = null
    }

    enum class Events : IPresenterEventTypeEnum {
        /** The values changed: the page shows them again. */
        REFRESH
    }
}
