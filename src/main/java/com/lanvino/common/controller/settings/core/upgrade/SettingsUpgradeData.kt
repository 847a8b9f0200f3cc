package com.lanvino.common.controller.settings.core.upgrade

import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.SettingData.ESettingDataConflict
import com.lanvino.common.controller.settings.core.SettingData.ESettingDataPendingStorageAction
import com.lanvino.common.controller.settings.core.storage.ISettingsStorage
import com.lanvino.common.controller.settings.core.utils.SettingsLog

/**
 * Everything the storage holds, read back and checked against the settings this app version has
 * (SettingData records the conflicts), grouped by owner.
 */
class SettingsUpgradeData(private val storage: ISettingsStorage) {

    private val byOwner = HashMap<String, OwnerSettings>()

    init {
        for (data in storage.loadAll()) {
            data.deserialize(false)
            byOwner.getOrPut(data.owner ?: "") { OwnerSettings() }.all[data.settingStr ?: ""] = data
        }
    }

    val ownerNames: Set<String> get() = byOwner.keys

    /** The owners, sorted, in a new list each time. */
    val owners: MutableList<String> get() = ownerNames.sorted().toMutableList()

    fun getOwnerSettings(owner: String): OwnerSettings = byOwner[owner] ?: OwnerSettings()

    /**
     * Settles every conflict in storage: a record of a setting that is gone, or whose type is
     * unknown or has changed, is deleted (the setting reads its default); a record whose setting
     * changed owner type is written again with the new one. Deleted records leave this data.
     */
    fun resolveConflicts() {
        for (ownerSettings in byOwner.values) {
            val iterator = ownerSettings.all.values.iterator()
            while (iterator.hasNext()) {
                val data = iterator.next()
                if (!data.hasConflicts()) continue
                SettingsLog.w(TAG, "Conflicts ${data.conflicts} in ${data.settingStr} of owner '${data.owner}'")
                if (data.hasConflict(ESettingDataConflict.InvalidSetting) || data.hasConflict(ESettingDataConflict.InvalidType)
                    || data.hasConflict(ESettingDataConflict.TypeConflict)) {
                    data.resolveAllConflicts(ESettingDataPendingStorageAction.Delete)
                } else {
                    data.resolveConflict(ESettingDataConflict.OwnerTypeConflict, ESettingDataPendingStorageAction.Write)
                }
                when (data.pendingStorageAction) {
                    ESettingDataPendingStorageAction.Delete -> {
                        storage.delete(data)
                        iterator.remove()
                    }
                    ESettingDataPendingStorageAction.Write -> {
                        data.serialize(false)
                        storage.write(data)
                    }
                    else -> {}
                }
            }
        }
    }

    class OwnerSettings {
        /** The owner's records by setting name. */
        val all: MutableMap<String, SettingData> = HashMap()
    }

    companion object {
        private const val TAG = "SettingsUpgradeData"
    }
}
