/*
 * Keeps extension records (contact id, domain, number) as one JSON array string under a single
 * preferences key, and signals after each rewrite. Every write reads the whole list, changes it
 * and writes it all back while holding the object's lock. Because of that, concurrent adds and
 * deletes keep each other's entries.
 */
package com.lanvino.common.controller.contacts.local.data

import android.content.Context
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import org.json.JSONArray
import org.json.JSONObject

/** The app's own data on address-book contacts: their SIP extensions (number at domain), kept in preferences. */
class ContactsDB(context: Context) {
    data class ExtensionData(val contactId: String, val domain: String?, val number: String?)

    private val preferences = context.getSharedPreferences("contacts_db", Context.MODE_PRIVATE)
    private val changes = PublishProcessor.create<GenericSignal>().toSerialized()

    /** A signal after each change. */
    val flowableChanges: Flowable<GenericSignal>
        get() = changes.onBackpressureLatest()

    /**
     * With nothing stored this parses "[]" and returns an empty list. A null domain or number is
     * left out of the JSON by put, so optString reads it back as "".
     */
    fun getAllExtensionsData(): List<ExtensionData> = synchronized(this) {
        val stored = JSONArray(preferences.getString(KEY, "[]"))
        List(stored.length()) { i ->
            stored.getJSONObject(i).run { ExtensionData(getString("contactId"), optString("domain"), optString("number")) }
        }
    }

    /**
     * Appends without looking for an existing extension of the contact, so one contact may hold
     * several.
     */
    fun addExtension(contactId: String, domain: String, number: String) =
        synchronized(this) { save(getAllExtensionsData() + ExtensionData(contactId, domain, number)) }

    /** Deletes every extension of the contact. */
    fun deleteExtension(contactId: String) = synchronized(this) { save(getAllExtensionsData().filter { it.contactId != contactId }) }

    private fun save(extensions: List<ExtensionData>) {
        synchronized(this) {
            val json = JSONArray()
            extensions.forEach { json.put(JSONObject().put("contactId", it.contactId).put("domain", it.domain).put("number", it.number)) }
            preferences.edit().putString(KEY, json.toString()).apply()
        }
        changes.onNext(GenericSignal)
    }

    private companion object {
        const val KEY = "extensions"
    }
}
