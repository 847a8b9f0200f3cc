/*
 * Converts account templates between JSON and AccountTemplate objects. deserialize reads members
 * in any order, write emits Id, TemplateType and AccountType and then each setting, assign copies
 * from an AccountTemplate, and convert builds a new one. Setting values are deep-copied on the way
 * in and out through copy, so this value and an AccountTemplate never share a setting instance.
 * templateType and accountType are lateinit, so calling write or convert before both are set
 * throws UninitializedPropertyAccessException.
 */
package com.lanvino.common.controller.settings.core.types

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.EnumMap

/**
 * An account template: a JSON object with "Id", "TemplateType", "AccountType" and the template's
 * account settings by EAccountSetting name. In the branding files the id is the template's key
 * instead, and set before reading.
 */
class SettingAccountTemplate(type: SettingType) : AbstractSettingValue(type) {

    var id: String = ""
    lateinit var templateType: EAccTemplateType
    lateinit var accountType: EAccountType
    val accountSettings: MutableMap<EAccountSetting, AbstractSettingValue> = EnumMap(EAccountSetting::class.java)

    override fun deserialize(reader: JsonReader) = deserialize(reader, false)

    /** With merge, the members read replace or add to the template's; without, they replace it. */
    fun deserialize(reader: JsonReader, merge: Boolean) {
        // Without merge, earlier settings are cleared, but id, templateType and accountType keep
        // their previous values unless the JSON names them.
        if (!merge) accountSettings.clear()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                ID -> id = reader.nextString()
                // valueOf throws IllegalArgumentException for an unknown name and aborts the whole
                // read, whereas unknown setting names are only logged and skipped.
                TEMPLATE_TYPE -> templateType = EAccTemplateType.valueOf(reader.nextString())
                ACCOUNT_TYPE -> accountType = EAccountType.valueOf(reader.nextString())
                else -> {
                    val setting = EAccountSetting.getValue(name)
                    if (setting == null) {
                        SettingsLog.w(TAG, "Unknown account setting $name in template $id")
                        reader.skipValue()
                    } else {
                        // When merging, getOrPut reuses the existing value, and deserialize
                        // overwrites it in place; otherwise a fresh instance of the setting's type
                        // is created.
                        accountSettings.getOrPut(setting) { setting.type.instance }.deserialize(reader)
                    }
                }
            }
        }
        reader.endObject()
    }

    override fun write(writer: JsonWriter) {
        writer.beginObject()
        writer.name(ID).value(id)
        writer.name(TEMPLATE_TYPE).value(templateType.name)
        writer.name(ACCOUNT_TYPE).value(accountType.name)
        for ((setting, value) in accountSettings) {
            writer.name(setting.name)
            value.write(writer)
        }
        writer.endObject()
    }

    override fun assign(value: Any?) {
        // Anything other than an AccountTemplate makes this cast throw.
        val template = value as AccountTemplate
        id = template.name
        templateType = template.templateType
        accountType = template.accountType
        accountSettings.clear()
        template.settings.forEach { (setting, settingValue) -> accountSettings[setting] = settingValue.copy() }
    }

    /** An AccountTemplate with copies of the values, whatever cls is. */
    override fun convert(target: Any?, cls: Class<*>): Any? = AccountTemplate(
        id, templateType, accountType,
        accountSettings.mapValuesTo(EnumMap(EAccountSetting::class.java)) { it.value.copy() }
    )

    companion object {
        private const val TAG = "SettingAccountTemplate"
        private const val ID = "Id"
        private const val TEMPLATE_TYPE = "TemplateType"
        private const val ACCOUNT_TYPE = "AccountType"
    }
}
