/*
 * Reads and writes the decline responses and the call reminder settings through the settings
 * store. Each change to the responses reads the current list, builds a new one and stores it
 * whole. Adding, editing and removing therefore go by text, not by position.
 */
package com.lanvino.voip.ui.main.settings.preferences

import android.content.Context
import com.lanvino.common.controller.phone.QuickResponsePreferenceItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.voip.R

/**
 * The quick responses offered when a call is declined (setting QuickResponses, the texts in order; a text is its
 * item's key) and the call reminder after a declined call (CallReminderEnabled, CallReminderDelay in minutes).
 */
class QuickResponseHelper(private val context: Context, private val settings: Settings) {

    val quickResponseItems: List<QuickResponsePreferenceItem> get() = texts().map { QuickResponsePreferenceItem(it, false) }

    val callReminderEnabled: Boolean get() = settings.getBool(ESetting.CallReminderEnabled)

    val callReminderDelay: Int get() = settings.getInt(ESetting.CallReminderDelay)

    fun storeCallReminderEnabled(enabled: Boolean) = settings.set(ESetting.CallReminderEnabled, enabled)

    fun storeCallReminderDelay(minutes: Int) = settings.set(ESetting.CallReminderDelay, minutes)

    /** "5 minutes", "2 hours". */
    fun switchIntDelayToString(minutes: Int): String =
        if (minutes % 60 == 0) context.resources.getQuantityString(R.plurals.tCallReminderHours, minutes / 60, minutes / 60)
        else context.resources.getQuantityString(R.plurals.tCallReminderMinutes, minutes, minutes)

    /**
     * Appends at the end; a text already present is added again.
     */
    fun addQuickResponseItem(item: QuickResponsePreferenceItem) = store(texts() + item.text)

    /**
     * Replaces every entry equal to oldText, so duplicates all change; with no match the list is
     * stored unchanged.
     */
    fun modifyQuickResponseItem(oldText: String, item: QuickResponsePreferenceItem) =
        store(texts().map { if (it == oldText) item.text else it })

    /**
     * Removes every entry equal to the given text.
     */
    fun removeQuickResponseItem(text: String) = store(texts().filter { it != text })

    /**
     * An unset list reads as empty.
     */
    private fun texts() = settings.getList(ESetting.QuickResponses, String::class.java).orEmpty()

    private fun store(texts: List<String>) {
        // A fresh value of the setting's own type, filled with the texts, replaces the stored
        // list.
        val value = ESetting.QuickResponses.type.instance.apply { assign(texts) }
        settings.set(ESetting.QuickResponses, settings.owner, value, true)
    }
}
