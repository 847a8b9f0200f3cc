/*
 * Lists the app's stored settings for a developer screen and writes edits back to them. Edits take
 * one of two paths: saveSettingValue handles text and number settings, and toggleBoolSetting
 * handles Boolean ones. Both paths then rebuild the row's Item from the stored value and fire
 * ITEM_CHANGED, so subscribers can refresh that row.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.text.InputType

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Utils

class DeveloperSettingsPresenter : AbstractPresenter() {
    private val settings: Settings get() = BriaGraph.settings

    /**
     * The list is rebuilt on every read. The "feature" check ignores case, so both FeatureX and
     * featureY are dropped. Sorting uses the raw enum name, not the split display name.
     */
    val items: List<Item> get() = ESetting.values()
        .filter { supportedSettingTypes.contains(it.type) }
        .filter { !it.name.startsWith("feature", true) }
        .sortedBy { it.name }
        .map { mapToItem(it) }

    /**
     * currentBoolValue is read only for Boolean settings and is false for every other type, so it
     * means something only on Boolean rows.
     */
    fun mapToItem(setting: ESetting) = Item(
        settingName = Utils.Text.splitCamelCase(setting.name),
        currentValue = getSettingValue(setting),
        currentBoolValue = if (setting.type == SettingType.Boolean()) settings.getBool(setting) else false,
        defaultValue = getDefaultValue(setting),
        setting = setting
    )

    private fun getSettingValue(setting: ESetting): String = when {
        setting.type == SettingType.String() || setting.type == SettingType.EncryptedString() -> settings.getStr(setting).toString()
        setting.type == SettingType.Integer() -> settings.getInt(setting).toString()
        setting.type == SettingType.Long() -> settings.getLong(setting).toString()
        setting.type == SettingType.Float() -> settings.getFloat(setting).toString()
        // Booleans show as TRUE or FALSE here, while getDefaultValue shows their default as ON or
        // OFF.
        setting.type == SettingType.Boolean() -> settings.getBool(setting).toString().uppercase()
        else -> throw IllegalArgumentException("Unknown setting type: ${setting.type} for setting ${setting.name}")
    }

    /**
     * Only the String branch can return null. The numeric branches always turn the call's result
     * into text.
     */
    private fun getDefaultValue(setting: ESetting): String? = when {
        setting.type == SettingType.String() || setting.type == SettingType.EncryptedString() -> SettingDefaults.get(context)?.getStr(setting)
        setting.type == SettingType.Integer() -> SettingDefaults.get(context)?.getInt(setting).toString()
        setting.type == SettingType.Long() -> SettingDefaults.get(context)?.getLong(setting).toString()
        setting.type == SettingType.Float() -> SettingDefaults.get(context)?.getFloat(setting).toString()
        setting.type == SettingType.Boolean() -> SettingDefaults.get(context)!!.getBool(setting).let {
            if (it) "ON" else "OFF"
        }
        else -> throw IllegalArgumentException("Unknown setting type: ${setting.type} for setting ${setting.name}")
    }

    /**
     * Boolean settings have no input type and throw here. In the shown code this is reached only
     * after shouldShowEditDialog has ruled them out.
     */
    fun getInputType(setting: ESetting): Int = when {
        setting.type == SettingType.String() -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setting.type == SettingType.EncryptedString() -> InputType.TYPE_TEXT_VARIATION_PASSWORD
        setting.type == SettingType.Integer() || setting.type == SettingType.Long() -> InputType.TYPE_NUMBER_FLAG_SIGNED
        setting.type == SettingType.Float() -> InputType.TYPE_NUMBER_FLAG_DECIMAL
        else -> throw IllegalArgumentException("Unknown setting type: ${setting.type} for setting ${setting.name}")
    }

    /**
     * Text types store the value as given. Numeric types parse it first, so text such as "1.5" for
     * an Integer throws NumberFormatException before anything is stored, and no event fires.
     * Booleans fall to the else branch because they change through toggleBoolSetting.
     */
    fun saveSettingValue(setting: ESetting, value: String?) {
        when {
            setting.type == SettingType.String() || setting.type == SettingType.EncryptedString() -> settings.set(setting, value)
            setting.type == SettingType.Integer() -> settings.set(setting, value!!.toInt())
            setting.type == SettingType.Long() -> settings.set(setting, value!!.toLong())
            setting.type == SettingType.Float() -> settings.set(setting, value!!.toFloat())
            else -> throw IllegalArgumentException("Unknown setting type: ${setting.type} for setting ${setting.name}")
        }
        val item = mapToItem(setting)
        firePresenterEvent(Events.ITEM_CHANGED, item)
    }

    fun shouldShowEditDialog(setting: ESetting): Boolean = setting.type != SettingType.Boolean()

    fun toggleBoolSetting(item: Item) {
        // This flips the value captured when the Item was built, not a fresh read.
        settings.set(item.setting, !item.currentBoolValue)
        firePresenterEvent(Events.ITEM_CHANGED, mapToItem(item.setting))
    }

    enum class Events : IPresenterEventTypeEnum {
        ITEM_CHANGED
    }

    class Item(
        val settingName: String,
        var currentValue: String,
        val currentBoolValue: Boolean,
        val defaultValue: String?,
        val setting: ESetting
    )

    companion object {
        /**
         * A setting whose type is outside this set never reaches items.
         */
        private val supportedSettingTypes = setOf(
            SettingType.String(),
            SettingType.EncryptedString(),
            SettingType.Integer(),
            SettingType.Long(),
            SettingType.Float(),
            SettingType.Boolean()
        )
    }

}
