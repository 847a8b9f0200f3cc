package com.lanvino.common.uiframework.helpers

/**
 * Keeps objects of the UI for the life of the process, so they outlive an activity that is recreated (e.g. the
 * bundles of the dialogs a screen shows). Saving null forgets the key.
 */
class UiStorage {
    private val store = HashMap<String, Any>()

    fun save(key: String, obj: Any?) {
        synchronized(store) { if (obj == null) store.remove(key) else store[key] = obj }
    }

    fun restore(key: String): Any? = synchronized(store) { store[key] }
}
