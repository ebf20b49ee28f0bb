package jp.velrilio.quickmemo.data

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

class QuickMemoBackupAgentHelper : BackupAgentHelper() {
    // レコードの種類に付けるキーなのでレコードの種類が増える毎に別名を付ける
    val PREFS_BACKUP_KEY = "prefs"

    // レコードの種類に付けるキーなのでレコードの種類が増える毎に別名を付ける
    val FILES_BACKUP_KEY = "files"

    override fun onCreate() {
        // Backs up only the preference files named by these two Config constants, as one record
        // under PREFS_BACKUP_KEY.
        var helper = SharedPreferencesBackupHelper(this,
                Config.SHARED_PREFERS_UUID,
                Config.SHARED_PREFERS_NICKNAME);
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
