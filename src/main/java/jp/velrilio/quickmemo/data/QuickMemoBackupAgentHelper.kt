package jp.velrilio.quickmemo.data

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

class QuickMemoBackupAgentHelper : BackupAgentHelper() {
    // レコードの種類に付けるキーなのでレコードの種類が増える毎に別名を付ける
    val PREFS_BACKUP_KEY = "prefs"

    // レコードの種類に付けるキーなのでレコードの種類が増える毎に別名を付ける
    val FILES_BACKUP_KEY = "files"

    override fun onCreate() {
        // Backs up the default preference file, which holds the SHARED_PREFERS_UUID and
        // SHARED_PREFERS_NICKNAME keys, as one record under PREFS_BACKUP_KEY.
        var helper = SharedPreferencesBackupHelper(this,
                packageName + "_preferences");
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
