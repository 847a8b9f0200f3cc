/*
 * Reads a preferences XML resource once, at construction, into a list of rows that the preference
 * screen draws itself. Each known tag becomes a row type and a new Preference, or a
 * CheckBoxPreference for check boxes, carrying the element's key and title. Other tags, such as
 * the screen root, are skipped.
 */
package com.lanvino.voip.ui.main.settings.core

import android.content.Context
import android.content.res.XmlResourceParser
import android.preference.CheckBoxPreference
import android.preference.Preference
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement

/**
 * One preference page read from its XML: each element (Preference, CheckBoxPreference, EditTextPreference,
 * ListPreference, and PreferenceCategory for a dynamic group of rows) whose android:key names an EGuiElement.
 */
@Suppress("DEPRECATION")
class CpcPreferenceFragment(context: Context, xmlRes: Int) {

    enum class EPrefType { Preference, CheckBox, EditText, List, DynamicGroup }

    class PrefInfo(val guiElement: IGuiElement, val type: EPrefType, val preference: Preference)

    val prefs: List<PrefInfo> = ArrayList<PrefInfo>().also { list ->
        val parser = context.resources.getXml(xmlRes)
        /**
         * next moves to the following event; only start tags are looked at, so end tags and text
         * are passed over.
         */
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.eventType != XmlResourceParser.START_TAG) continue
            val type = when (parser.name) {
                "Preference" -> EPrefType.Preference
                "CheckBoxPreference" -> EPrefType.CheckBox
                "EditTextPreference" -> EPrefType.EditText
                "ListPreference" -> EPrefType.List
                "PreferenceCategory" -> EPrefType.DynamicGroup
                else -> continue
            }
            val preference = if (type == EPrefType.CheckBox) CheckBoxPreference(context) else Preference(context)
            preference.key = parser.getAttributeValue(ANDROID, "key")
            preference.title = context.getString(parser.getAttributeResourceValue(ANDROID, "title", 0))
            // The key must be the exact name of an EGuiElement constant; valueOf throws for any
            // other key, so the whole page fails to load.
            list.add(PrefInfo(EGuiElement.valueOf(preference.key), type, preference))
        }
        parser.close()
    }

    private companion object {
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
