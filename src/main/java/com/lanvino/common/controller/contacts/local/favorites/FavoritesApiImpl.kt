/*
 * Stores the favorites of all owners as one JSON array string in preferences, and serves those of
 * the current settings owner. Each mutation goes through update, which rewrites the whole array
 * under the object's lock and then pushes a signal. The flowable combines that signal with owner
 * changes and rereads the list each time. A favorite is identified by its contact id and owner, so
 * adding a pair that is already stored keeps the stored entry rather than the new one.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import com.lanvino.common.controller.contacts.local.ContactManager
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import org.json.JSONArray
import org.json.JSONObject

/** The favorites of each settings owner, kept in preferences; the numbers come from the address book. */
class FavoritesApiImpl(private val context: Context, private val settings: Settings, private val rxSettingsOwner: RxSettingsOwner) {
    class FavoritePhoneNumber(val formattedNumber: String)

    private val preferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    /**
     * Starts with a signal, so the combined flowable has a value from this side before any change
     * happens.
     */
    private val changes = BehaviorProcessor.createDefault(GenericSignal).toSerialized()

    /** The owner's favorites, again after each change or change of owner. */
    fun getAllFavoritesByCurrentOwnerFlowable(): Flowable<List<FavoriteDataItem>> =
        Flowables.combineLatest(changes, rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST))
            .map { getAllFavoritesByCurrentOwner() }

    fun getAllFavoritesByCurrentOwner(): List<FavoriteDataItem> = settings.owner.let { owner -> all().filter { it.owner == owner } }

    fun isContactFavoriteByCurrentOwner(contactId: Int) = getAllFavoritesByCurrentOwner().any { it.contactID == contactId }

    fun addFavorite(favorite: FavoriteDataItem) = addFavorites(listOf(favorite))

    fun addFavorites(favorites: List<FavoriteDataItem>): Boolean = update { it + favorites }

    fun removeFavorite(favorite: FavoriteDataItem) = update { all -> all.filterNot { it.sameAs(favorite) } }

    /**
     * Drops only the current owner's favorites; entries of other owners stay stored.
     */
    fun clearAllFavorites(): Boolean = settings.owner.let { owner -> update { all -> all.filter { it.owner != owner } } }

    /** Keeps [number] as the favorite's number to call when [rememberChoice]; otherwise it forgets any kept one. */
    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean) = update { all ->
        all.map { if (it.sameAs(favorite)) it.copy(preferredAddress = number.takeIf { rememberChoice }, rememberChoice = if (rememberChoice) 1 else 0) else it }
    }

    /** The favorite's numbers in the address book. */
    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): List<FavoritePhoneNumber> =
        ContactManager(context).getPhoneNumbers(favorite.contactID.toString()).map(::FavoritePhoneNumber)

    private fun FavoriteDataItem.sameAs(other: FavoriteDataItem) = contactID == other.contactID && owner == other.owner

    private fun all(): List<FavoriteDataItem> = synchronized(this) {
        val stored = JSONArray(preferences.getString(KEY, "[]"))
        List(stored.length()) { i ->
            stored.getJSONObject(i).run {
                // A null preferredAddress or avatarUri is left out of the JSON, and optString then
                // gives "", which is turned back into null. An empty string saved there also reads
                // back as null.
                FavoriteDataItem(getInt("contactID"), getString("owner"), getString("name"), optString("preferredAddress").ifEmpty { null },
                    getInt("rememberChoice"), optString("avatarUri").ifEmpty { null })
            }
        }
    }

    private fun update(change: (List<FavoriteDataItem>) -> List<FavoriteDataItem>): Boolean {
        val stored = synchronized(this) {
            val json = JSONArray()
            // distinctBy keeps the first entry of each contact-and-owner pair. In addFavorites the
            // stored entry therefore wins over the one passed in, and duplicates within the passed
            // list keep their first.
            change(all()).distinctBy { it.contactID to it.owner }.forEach {
                json.put(JSONObject().put("contactID", it.contactID).put("owner", it.owner).put("name", it.name)
                    .put("preferredAddress", it.preferredAddress).put("rememberChoice", it.rememberChoice).put("avatarUri", it.avatarUri))
            }
            // commit writes at once and reports success, and that result becomes the return value
            // of every mutation here.
            preferences.edit().putString(KEY, json.toString()).commit()
        }
        changes.onNext(GenericSignal)
        return stored
    }

    private companion object {
        const val KEY = "favorites"
    }
}
