/*
 * Persists setting records in one SQLite table whose columns mirror SettingDataRecord's fields.
 * loadAll returns rows in id order as SettingData objects holding raw strings and leaves
 * deserialization to the caller. write inserts when the id is 0 and stores the new row id back
 * into the record; otherwise it updates that row. delete removes by id, so a record never written
 * matches no row.
 */
package com.lanvino.common.controller.settings.core.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.settings.core.SettingData

/** Setting records in an SQLite table, one row each. */
class SettingsDbStorage(context: Context) : SQLiteOpenHelper(context, "settings.db", null, 1), ISettingsStorage {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE settings (id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, setting TEXT," +
                " ownerType TEXT, data TEXT, dataTypeId TEXT, origin TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun loadAll(): List<SettingData> =
        readableDatabase.query("settings", COLUMNS, null, null, null, null, "id").use { c ->
            generateSequence {
                // generateSequence stops at the first null, which comes when the cursor runs out
                // of rows; toList reads every row before use closes the cursor.
                if (!c.moveToNext()) null else SettingData().apply {
                    // These indexes follow the order of COLUMNS, so reordering COLUMNS means
                    // changing them too.
                    id = c.getLong(0)
                    owner = c.getString(1)
                    settingStr = c.getString(2)
                    ownerTypeStr = c.getString(3)
                    data = c.getString(4)
                    dataTypeId = c.getString(5)
                    originStr = c.getString(6)
                }
            }.toList()
        }

    override fun write(record: SettingDataRecord) {
        val values = ContentValues().apply {
            put("owner", record.owner)
            put("setting", record.settingStr)
            put("ownerType", record.ownerTypeStr)
            put("data", record.data)
            put("dataTypeId", record.dataTypeId)
            put("origin", record.originStr)
        }
        if (record.id == 0L) {
            // insertOrThrow throws on failure rather than returning -1, so a -1 id never reaches
            // the record.
            record.id = writableDatabase.insertOrThrow("settings", null, values)
        } else {
            writableDatabase.update("settings", values, "id = ?", arrayOf(record.id.toString()))
        }
    }

    override fun delete(record: SettingDataRecord) {
        writableDatabase.delete("settings", "id = ?", arrayOf(record.id.toString()))
    }

    companion object {
        private val COLUMNS = arrayOf("id", "owner", "setting", "ownerType", "data", "dataTypeId", "origin")
    }
}
