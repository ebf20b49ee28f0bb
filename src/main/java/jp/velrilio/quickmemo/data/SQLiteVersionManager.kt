/*
 * Brings the stored database up to the current version: it reads the version from the first row of
 * the status query, then applies each pending step in ascending order and records the new version
 * after each block.
 */
package jp.velrilio.quickmemo.data

import android.content.Context
import android.util.Log
import kotlin.system.exitProcess

class SQLiteVersionManager {

    companion object {
        fun checkVersionAndUpdateEnvironment(context: Context) {
            val sqlManager = SQLiteManager(context)
            val mstDb = sqlManager.select(SQL.SELECT_MST_DB_STATUS)
            val mst = MstDbStatusDAO(mstDb[0])

            // mst.version is read only once, so a database below 23 runs both this block and the
            // v24 block in the same call.
            if (mst.version < 23) {
                sqlManager.exec(SQL.ALTER_MST_DB_STATUS_v23_1)
                sqlManager.exec(SQL.ALTER_MST_DB_STATUS_v23_2)
                sqlManager.exec(SQL.VACUUM)
                try {
                    sqlManager.select(SQL.ALTER_MST_DB_STATUS_v23_1_CHECK)
                    sqlManager.exec(SQL.UPDATE_VERSION, arrayOf(23))
                } catch (e: Exception) {
                    Log.d("failed alter table", "failed alter table")
                    exitProcess(0)
                }
            }

            if (mst.version < 24) {
                sqlManager.update(SQL.UPDATE_USER_HUSEN_v24_1)
                sqlManager.update(SQL.UPDATE_USER_HUSEN_LOG_v24_2)
                sqlManager.update(SQL.UPDATE_USER_IMG_HUSEN_v24_3)
                sqlManager.update(SQL.UPDATE_USER_TIMER_v24_4)
                sqlManager.exec(SQL.UPDATE_VERSION, arrayOf(24))
            }
        }
    }
}
