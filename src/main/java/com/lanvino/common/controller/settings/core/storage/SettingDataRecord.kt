package com.lanvino.common.controller.settings.core.storage

/** One stored setting as the storage holds it: all text, plus the row id (0 until first written). */
open class SettingDataRecord {
    var id: Long = 0
    var owner: String? = null
    var settingStr: String? = null
    var ownerTypeStr: String? = null
    var data: String? = null
    var dataTypeId: String? = null
    var originStr: String? = null
}
