package com.lanvino.common.sqlite

import android.database.Cursor
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.concurrent.Callable

// Helpers of the hand-written Room databases (in place of Room's generated code). Values are bound as parameters:
// enums by name, booleans as 1/0, int arrays spread into their placeholders ("IN (${placeholders(n)})").

private fun args(values: Array<out Any?>): Array<Any?> = values.flatMap { v ->
    when (v) {
        is IntArray -> v.toList()
        is Collection<*> -> v.toList()
        is Enum<*> -> listOf(v.name)
        else -> listOf(v)
    }
}.toTypedArray()

/** "?, ?, ?" for [n] values. */
fun placeholders(n: Int) = List(n) { "?" }.joinToString()

fun <T> RoomDatabase.list(sql: String, vararg values: Any?, row: (Cursor) -> T): List<T> =
    query(SimpleSQLiteQuery(sql, args(values))).use { c -> List(c.count) { c.moveToNext(); row(c) } }

fun <T> RoomDatabase.first(sql: String, vararg values: Any?, row: (Cursor) -> T): T? =
    list("$sql LIMIT 1", *values, row = row).firstOrNull()

fun RoomDatabase.count(sql: String, vararg values: Any?): Int = list(sql, *values) { it.getInt(0) }.single()

/** Runs an INSERT, UPDATE or DELETE in a transaction (so change streams hear of it); the new row id or the row count. */
fun RoomDatabase.write(sql: String, vararg values: Any?, insert: Boolean = false): Long =
    runInTransaction(Callable {
        compileStatement(sql).use {
            SimpleSQLiteQuery.bind(it, args(values))
            if (insert) it.executeInsert() else it.executeUpdateDelete().toLong()
        }
    })

/** [read] now and again after each change of [tables]. */
fun <T : Any> RoomDatabase.changes(vararg tables: String, read: () -> T): Flowable<T> =
    Flowable.create<Unit>({ emitter ->
        val observer = object : InvalidationTracker.Observer(tables) {
            override fun onInvalidated(tables: Set<String>) = emitter.onNext(Unit)
        }
        invalidationTracker.addObserver(observer)
        emitter.setCancellable { invalidationTracker.removeObserver(observer) }
        emitter.onNext(Unit)
    }, BackpressureStrategy.LATEST).map { read() }

/** The open helper of a hand-written database: [schema] creates it (version 1), foreign keys are on. */
fun RoomDatabase.openHelper(config: DatabaseConfiguration, schema: List<String>, opened: (SupportSQLiteDatabase) -> Unit): SupportSQLiteOpenHelper {
    val callback = object : SupportSQLiteOpenHelper.Callback(1) {
        override fun onCreate(db: SupportSQLiteDatabase) = schema.forEach(db::execSQL)

        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        override fun onOpen(db: SupportSQLiteDatabase) {
            db.execSQL("PRAGMA foreign_keys = ON")
            opened(db)
        }
    }
    return config.sqliteOpenHelperFactory.create(
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build())
}

fun Cursor.bool(i: Int) = getInt(i) != 0
fun Cursor.str(i: Int): String = getString(i) ?: ""
