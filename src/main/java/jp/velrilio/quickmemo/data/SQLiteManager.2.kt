package jp.velrilio.quickmemo.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteManager
 */
class SQLiteManager @JvmOverloads constructor(context: Context, version: Int = Constant.DARBASE_VERSION) : SQLiteOpenHelper(context, Constant.DATABASE_NAME, null, version) {

    /**
     * One connection is opened on first use and shared by every read and write through this
     * helper.
     */
    val READABLE_DB: SQLiteDatabase by lazy { super.getReadableDatabase() }

    override fun getReadableDatabase(): SQLiteDatabase {
        return READABLE_DB
    }
    /**
     * Writes go through the same shared instance as reads; no second connection is opened.
     */
    override fun getWritableDatabase(): SQLiteDatabase {
        return READABLE_DB
    }
    /**
     * The lazy instance is never reopened, so this helper must not be used after close.
     */
    override fun close() {
        READABLE_DB.close()
    }

    /**
     * DataBaseが作成された時に１度だけ呼ばれ、テーブルなどの作成を行う。
     * @param db SQLiteDatabase
     */
    override fun onCreate(db: SQLiteDatabase) {
        exec(db, SQL.CREATE_USER_IMG_HUSEN)
    }

    /**
     * DataBaseのバージョンが上がった時に呼ばれ、テーブルやColumn追加、変更などを行う。
     * @param oldVersion 変更前のバージョン
     * @param currentVersion 変更後のバージョン
     * @param db SQLiteDatabase
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, currentVersion: Int) {
    }

    /**
     * SQLを実行する。（返り値なし）
     * @param query 実行するSQL
     * @param args パラメータ
     */
    fun exec(query: String, args: Array<out Any>? = null) {
        exec(writableDatabase, query, args)
    }

    private fun exec(db: SQLiteDatabase, query: String, args: Array<out Any>? = null) {
        db.execSQL(query, args)
    }

    /**
     *  SQLを実行する。（返り値はList）
     * @param query 実行するSQL
     * @param args パラメータ
     * @return データ
     */
    fun select(query: String, args: Array<out String>? = null): List<Map<String, Any>> {
        val db = writableDatabase
        val cursor = db.rawQuery(query, args)
        val results: MutableList<Map<String, Any>> = mutableListOf()
        // A null cursor gives an empty list, the same as a query that matches no rows.
        if (cursor == null) {
            return results
        } else {
            if (cursor.moveToFirst()) {
                do {
                    val map: MutableMap<String, Any> = mutableMapOf()
                    for (i in 0 until cursor.columnCount) {
                        // Every column is stored in its string form; the DAO classes convert to
                        // numbers, dates and flags.
                        map[cursor.getColumnName(i)] = cursor.getString(i)
                    }
                    results.add(map)
                } while (cursor.moveToNext())
            }
            // The cursor is closed only after all rows have been copied into maps.
            cursor.close()
            return results
        }
    }

    /**
     *  SQLを実行する。（返り値はInt。結果カーソルの行数）
     * @param query 実行するSQL
     * @param args パラメータ
     * @return 結果カーソルの行数
     */
    fun update(query: String, args: Array<out String>? = null): Int {
        val db = writableDatabase
        val cursor = db.rawQuery(query, args)
        // Reading count makes the cursor run the statement; without it the query may never
        // execute.
        return if (cursor == null) 0 else cursor.count
    }
}
