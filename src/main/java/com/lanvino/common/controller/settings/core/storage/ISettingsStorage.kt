package com.lanvino.common.controller.settings.core.storage

import com.lanvino.common.controller.settings.core.SettingData

/** Where setting records persist. */
interface ISettingsStorage {
    /** Every stored record, of every owner, not yet deserialized. */
    fun loadAll(): List<SettingData>

    /** Stores the record: a new row when its id is 0 (the id is then set), else over its row. */
    fun write(record: SettingDataRecord)

    fun delete(record: SettingDataRecord)
}
