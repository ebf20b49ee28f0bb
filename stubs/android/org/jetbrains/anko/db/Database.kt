// Stands in for Anko SQLite (org.jetbrains.anko:anko-sqlite), which Maven Central does not serve:
// ManagedSQLiteOpenHelper with use, MapRowParser, Cursor.parseList and SQLiteDatabase.insert with
// column/value pairs. All work is handed on to android.database.sqlite.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

/**
 * use runs its block on an open writable database. Nested and concurrent uses share one
 * connection, which is closed when the last use ends.
 */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {
    private val counter = AtomicInteger()
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (counter.incrementAndGet() == 1) {
            db = writableDatabase
        }
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (counter.decrementAndGet() == 0) {
            db?.close()
        }
    }
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

/**
 * Parses every row, then closes the cursor. Column values keep their SQLite types: Long for
 * INTEGER, Double for REAL, String for TEXT, ByteArray for BLOB and null for NULL.
 */
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> = use {
    val list = ArrayList<T>(count)
    moveToFirst()
    while (!isAfterLast) {
        val columns = LinkedHashMap<String, Any?>()
        for (index in 0 until columnCount) {
            columns[getColumnName(index)] = when (getType(index)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
                Cursor.FIELD_TYPE_STRING -> getString(index)
                Cursor.FIELD_TYPE_BLOB -> getBlob(index)
                else -> null
            }
        }
        list.add(parser.parseRow(columns))
        moveToNext()
    }
    list
}

/**
 * Inserts one row from column/value pairs; a Boolean is stored as 1 or 0.
 */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val contentValues = ContentValues()
    for ((column, value) in values) {
        // Only null, Boolean, Int, Long and String are taken; Anko also stores Byte, Short, Float,
        // Double and ByteArray, which throw here.
        when (value) {
            null -> contentValues.putNull(column)
            is Boolean -> contentValues.put(column, value)
            is Int -> contentValues.put(column, value)
            is Long -> contentValues.put(column, value)
            is String -> contentValues.put(column, value)
            else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
        }
    }
    return insert(tableName, null, contentValues)
}
