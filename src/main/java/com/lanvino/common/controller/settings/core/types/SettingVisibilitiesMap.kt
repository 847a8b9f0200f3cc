package com.lanvino.common.controller.settings.core.types

import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.EnumMap

/** The visibility of GUI elements: a JSON object of EGuiElement name to EGuiVisibility name. */
class SettingVisibilitiesMap(type: SettingType) : AbstractSettingValue(type) {

    private val visibilities = EnumMap<EGuiElement, EGuiVisibility>(EGuiElement::class.java)

    override fun deserialize(reader: JsonReader) = deserialize(reader, false)

    /** With merge, the elements read replace or add to the map; without, they replace it. */
    fun deserialize(reader: JsonReader, merge: Boolean) {
        if (!merge) visibilities.clear()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            val element = EGuiElement.entries.firstOrNull { it.name == name }
            if (element == null) {
                SettingsLog.w(TAG, "Unknown GUI element $name")
                reader.skipValue()
            } else {
                visibilities[element] = EGuiVisibility.valueOf(reader.nextString())
            }
        }
        reader.endObject()
    }

    override fun write(writer: JsonWriter) {
        writer.beginObject()
        visibilities.forEach { (element, visibility) -> writer.name(element.name).value(visibility.name) }
        writer.endObject()
    }

    override fun assign(value: Any?) {
        visibilities.clear()
        (value as Map<*, *>?)?.forEach { (element, visibility) -> visibilities[element as EGuiElement] = visibility as EGuiVisibility }
    }

    /** A copy of the map, whatever cls is. */
    override fun convert(target: Any?, cls: Class<*>): Any? = EnumMap(visibilities)

    companion object {
        private const val TAG = "SettingVisibilitiesMap"
    }
}
