/*
 * Backs up the app's memo database to Google Drive as one zip file and restores it from there,
 * after a Google sign-in with full Drive scope. One shared instance holds the sign-in client, the
 * Drive service, the Drive id of the backup file and its date, so signIn and then
 * handleSignInResult must finish before any Drive call, since those calls use driveService with
 * !!. Backup finds or creates the zip on Drive and then overwrites its content. Restore downloads
 * and unzips it over the database, checks the stored version, and moves restored husens that no
 * longer fit their page onto new pages. Drive calls run on background executors as Play Services
 * Tasks, and their main-thread listeners show dialogs and call the caller's handlers.
 */
package jp.velrilio.quickmemo.util

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import jp.velrilio.quickmemo.BuildConfig
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.MstDbStatusDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.SQLiteVersionManager
import jp.velrilio.quickmemo.data.UserHusenDAO
import net.lingala.zip4j.core.ZipFile
import org.jetbrains.anko.alert

class FFUtil {

    companion object {
        private var _instance: FFUtil? = null
        /**
         * Creates the instance on the first call and returns that same one afterwards, so every
         * caller sees the same sign-in and Drive state.
         */
        fun getInstance() : FFUtil {
            if (_instance==null) _instance = FFUtil()
            return _instance!!
        }
    }

    /**
     * Request code given to startActivityForResult for the sign-in activity; the result carrying
     * it is the intent handleSignInResult expects.
     */
    val REQUEST_CODE_SIGNIN = 700

    var googleSignInClient: GoogleSignInClient? = null
    var driveService: Drive? = null

    /**
     * Drive id of the backup zip; it is null until queryFiles finds or creates one, and execBackup
     * and execRestore branch on it.
     */
    var _fileId: String? = null
    /**
     * Milliseconds since the epoch: Drive's modifiedTime from queryFiles, or the device clock
     * after a successful upload; 0 until one of those is set.
     */
    var backupFileDate: Long = 0
    var afterSigninProc: (()->Unit)? = null

    //前回のサインイン情報があればサインインする
    //(前回のサインイン情報がnullの場合はfalseを返す)
    fun restorePreviousSignInTarget(context: Activity, _afterSigninProc: ()->Unit) = GoogleSignIn.getLastSignedInAccount(context)?.run {
        // run yields signIn's Unit only when a remembered account exists, so the comparison is
        // true exactly when sign-in was started; even then the full sign-in activity is launched
        // again.
        signIn(context, _afterSigninProc)
    }!=null

    fun signIn(context: Activity, _afterSigninProc: ()->Unit) {
        afterSigninProc = _afterSigninProc

        // Rebuilt on every call; the DRIVE scope requested here must match the scope used for the
        // credential in handleSignInResult.
        googleSignInClient = GoogleSignIn.getClient(context,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Scope(DriveScopes.DRIVE)) //Driveへのアクセス権限を要求
                        .requestEmail()
                        .build())

        // The client was just assigned above, so this block always runs and hands the result to
        // the activity under REQUEST_CODE_SIGNIN.
        googleSignInClient?.run {
            context.startActivityForResult(signInIntent, REQUEST_CODE_SIGNIN)
        }
    }

    fun signOut(endHandler: (result: Boolean) -> Unit) {
        // If signIn was never called the client is null, and endHandler is not invoked at all.
        googleSignInClient?.signOut()?.addOnSuccessListener { _ ->
            endHandler(true)
        }?.addOnFailureListener { _ ->
            endHandler(false)
        }
    }

    fun handleSignInResult(context: Activity, intent: Intent, endHandler: (result: Boolean) -> Unit) {
        // Fails when the intent carries no signed-in account, for example after the user cancels,
        // which gives endHandler(false).
        GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener { googleAccount ->
            Log.d("BackupActivity", "Signed in as ${googleAccount.email}")
            // The credential gets its OAuth2 token for the chosen account when a Drive request is
            // executed, not here.
            val credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE))
            credential.selectedAccount = googleAccount.account
            driveService = Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    GsonFactory(),
                    credential
            ).setApplicationName("Drive API").build()

            // True is reported only after driveService is built, so Drive calls can follow from
            // this handler.
            endHandler(true)
        }.addOnFailureListener { exception ->
            endHandler(false)
        }
    }



    /**
     * Outcome codes passed to queryFiles' handler alongside its Boolean result.
     */
    enum class queryFiles_error {
        success,
        query_fail,
        createid_fail,
        updateid_fail,
    }

    /**
     * Searches Drive for names containing both QuickMemo+_ and .zip, newest first, and adopts the
     * first match; only the first page of results is read. When nothing matches, it creates an
     * empty zip file and uses its id, leaving backupFileDate as it was.
     */
    fun queryFiles(handler: (Boolean, queryFiles_error) -> Unit) {
        Tasks.call(Executors.newSingleThreadExecutor(), Callable<FileList> {
            // execute() does blocking network I/O, so it runs on its own single-thread executor;
            // the listeners below come back on the main thread.
            driveService!!.files().list()
                    .setQ("name contains 'QuickMemo+_' and name contains '.zip'")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setOrderBy("modifiedTime desc")
                    .execute()
        })
                .addOnSuccessListener { fileList ->

                    if (fileList.files.size > 0) {
                        // Because of the descending order on modifiedTime, files[0] is the most
                        // recently modified match.
                        _fileId = fileList.files[0].get("id") as String
                        backupFileDate = (fileList.files[0].get("modifiedTime") as DateTime).value

                        handler(true, queryFiles_error.success)
                    } else {
                        // The name uses the app version with dots replaced, for example version
                        // 1.2.3 gives QuickMemo+_1-2-3.zip, which the search above also matches.
                        val backupFileName = "QuickMemo+_" + BuildConfig.VERSION_NAME.replace('.', '-') + ".zip"
                        createFile(backupFileName).addOnSuccessListener { fileId ->
                            _fileId = fileId.toString()
                            handler(true, queryFiles_error.success)
                        }.addOnFailureListener {
                            handler(false, queryFiles_error.createid_fail)
                        }
                    }
                }.addOnFailureListener { _ ->
                    handler(false, queryFiles_error.query_fail)
                }
    }

    /**
     * Creates a metadata-only zip file in the root of My Drive and returns its id; content is
     * written later by uploadBackupFile.
     */
    internal fun createFile(fileName: String): Task<String> {
        return Tasks.call(Executors.newSingleThreadExecutor(), Callable<String> {
            // Create a File containing any metadata changes.
            val metadata = File().setParents(listOf("root"))
                    .setMimeType("application/zip")
                    .setName(fileName)

            // Throwing here makes the Task fail, which queryFiles reports as createid_fail.
            val googleFile = driveService!!.files().create(metadata).execute() ?: throw IOException("Null result when requesting file creation.")

            // Just return the ID of the created file.
            googleFile.id
        })
    }


    /**
     * Only OK calls startHandler and then execBackup; Cancel calls neither handler.
     */
    fun backup(_context: Activity, startHandler: () -> Unit, endHandler: (Boolean) -> Unit) {
        _context.alert(R.string.backupBackupGoogleDriveAlertMsg) {
            setCancelable(false)
            negativeButton(android.R.string.cancel) {
                //キャンセル
            }
            positiveButton(android.R.string.ok) {
                startHandler.invoke()
                execBackup(_context, endHandler)
            }
        }.show()
    }
    fun execBackup(_context: Activity, endHandler: (Boolean) -> Unit) {
        // With no id known, queryFiles resolves one and this method calls itself once more; on
        // success _fileId is set, so that second call takes the upload branch.
        if (_fileId == null) {
            queryFiles { result, errorType ->
                if (result == true) {
                    execBackup(_context, endHandler)
                }
                else {
                    // On every failure path endHandler is called before the error dialog is shown.
                    endHandler.invoke(false)
                    _context.alert(_context.getString(R.string.backupSaveGoogleDirveErrorMsg)) {
                        setCancelable(false)
                        positiveButton(android.R.string.ok) {
                        }
                    }.show()
                }
            }
        }
        else {
            // A null result means the zip could not be built, which ends the backup with the zip
            // error message.
            val content = CommonUtil.createBackupFile(_context)
            if (content != null) {
                // Built the same way as in queryFiles, so the update also renames the Drive file
                // to the current version's name.
                val backupFileName = "QuickMemo+_" + BuildConfig.VERSION_NAME.replace('.', '-') + ".zip"
                uploadBackupFile(backupFileName, content).addOnSuccessListener {
                    // Set from the device clock, not from the modifiedTime Drive assigns.
                    backupFileDate = Date().time
                    endHandler.invoke(true)
                    _context.alert(R.string.backupComplete) {
                        setCancelable(false)
                        positiveButton(android.R.string.ok) {
                        }
                    }.show()
                }.addOnFailureListener {
                    endHandler.invoke(false)
                    _context.alert(R.string.backupSaveGoogleDirveErrorMsg) {
                        setCancelable(false)
                        positiveButton(android.R.string.ok) {
                        }
                    }.show()
                }
            }
            else {
                endHandler.invoke(false)
                _context.alert(R.string.backupMakeZipErrorMsg) {
                    setCancelable(false)
                    positiveButton(android.R.string.ok) {
                    }
                }.show()
            }
        }
    }
    /**
     * Replaces the content and the name of the existing file _fileId in one update; the Callable
     * returns null because the Task is typed Void.
     */
    private fun uploadBackupFile(fileName: String, content: ByteArray): Task<Void> {
        return Tasks.call(Executors.newSingleThreadExecutor(), Callable<Void> {
            var file = File().setName(fileName)
            val contentStream = ByteArrayContent("application/zip", content)

            driveService!!.files().update(_fileId, file, contentStream).execute()
            null
        })
    }



    /**
     * Same confirmation flow as backup: only OK starts the restore.
     */
    fun restore(_context: Activity, startHandler: () -> Unit, endHandler: () -> Unit) {
        _context.alert(R.string.backupRestoreGoogleDriveAlertMsg) {
            setCancelable(false)
            negativeButton(android.R.string.cancel) {
                //キャンセル
            }
            positiveButton(android.R.string.ok) {
                startHandler.invoke()
                execRestore(_context, endHandler)
            }
        }.show()
    }
    public fun execRestore(_context: Activity, endHandler: () -> Unit) {
        // With no backup id known this only calls endHandler; unlike execBackup it does not query
        // Drive first.
        _fileId?.let {

            // readFile writes the download to filesDir/QuickMemoBackup.zip, the path opened below.
            readFile(_context, it)
                    .addOnSuccessListener { nullValue ->

                        val zipFileName = _context.filesDir.path + "/QuickMemoBackup.zip"
                        // Extraction into filesDir with the app's zip password is expected to
                        // produce QuickMemo.sqlite there, which the lines below move into the
                        // database directory.
                        val zipFile = ZipFile(zipFileName)
                        zipFile.setPassword(Config.kZipPassword)
                        zipFile.extractAll(_context.filesDir.path)
                        //現在のDBを.backupにリネームして、新しく展開したDBファイルをQuickMemo.sqliteに変更する。
                        _context.getDatabasePath("QuickMemo.sqlite").renameTo(_context.getDatabasePath("QuickMemo.sqlite.backup"))

                        val restoredDB = _context.getFilesDir().path + "/QuickMemo.sqlite"
                        // The current database was renamed to .backup above, so the extracted file
                        // can take its name.
                        java.io.File(restoredDB).renameTo(_context.getDatabasePath("QuickMemo.sqlite"))
                        //ZIPファイルも削除する
                        java.io.File(zipFileName).delete()

                        //バージョンを拾う
                        val mstDbStatusDAOMaps = SQLiteManager(_context).select(SQL.SELECT_MST_DB_STATUS)
                        // Version, nickname and uuid come from the first row of the status table
                        // of the database just restored.
                        val mstDbStatusDAO : MstDbStatusDAO = MstDbStatusDAO(mstDbStatusDAOMaps[0])

                        // Below version 23, the bytes of the .backup copy are written back over
                        // the restored database. The copy runs while the dialog is built, so it is
                        // done before the dialog shows; OK only calls endHandler.
                        if (mstDbStatusDAO.version < 23) {

                            _context.alert(R.string.lowversion_warning) {
                                setCancelable(false)
                                //リネームしておいたDBファイルの内容を元の名前のDBファイルに書き戻す
                                FileInputStream(_context.getDatabasePath("QuickMemo.sqlite.backup")).use { inputBackupDB ->
                                    FileOutputStream(_context.getDatabasePath("QuickMemo.sqlite")).use { outputBackupDB -> copy(inputBackupDB, outputBackupDB) }
                                }

                                positiveButton(android.R.string.ok) {

                                    endHandler.invoke()
                                }
                            }.show()
                        } else {
                            // endHandler runs before the steps below, which still run
                            // synchronously inside this listener on the main thread.
                            endHandler.invoke()

                            // Runs before adjustRestoredData, so the adjustment reads the database
                            // as this call leaves it.
                            SQLiteVersionManager.checkVersionAndUpdateEnvironment(_context)

                            //復旧したデータを調整する
                            adjustRestoredData(_context)

                            // An empty nickname or uuid in the backup leaves the current property
                            // value unchanged.
                            if (mstDbStatusDAO.nickname != "") {
                                PropertyDirector.getInstance(_context).nickname = mstDbStatusDAO.nickname
                            }
                            if (mstDbStatusDAO.uuid != "") {
                                PropertyDirector.getInstance(_context).uuid = mstDbStatusDAO.uuid
                            }

                            //表示するノートをリストアしたDBの最初のノートにする
                            PropertyDirector.getInstance(_context).noteId = SQLiteManager(_context).firstNoteId


                            // sendBroadcastSync delivers LOAD_NOTE to registered local receivers
                            // before the completion dialog appears.
                            val intent = Intent()
                            intent.action = Config.IntentKey.LOAD_NOTE.name
                            LocalBroadcastManager.getInstance(_context).sendBroadcastSync(intent)

                            _context.alert(_context.getString(R.string.backupRestoreComplete)) {
                                setCancelable(false)
                                positiveButton(android.R.string.ok) {
                                }
                            }.show()
                        }
                    }.addOnFailureListener { exception ->
                        endHandler.invoke()
                        // Only a failed download reaches this listener; the unzip and database
                        // steps above run in the success listener.
                        _context.alert(_context.getString(R.string.backupRestoreGoogleDirveErrorMsg2)) {
                            setCancelable(false)
                            positiveButton(android.R.string.ok) {
                            }
                        }.show()
                    }
        }?: kotlin.run {
            // Calling endHandler here keeps the caller's start/end pairing even when there is
            // nothing to restore.
            endHandler.invoke()
        }
    }

    @Throws(IOException::class)
    internal fun copy(input: InputStream, output: OutputStream): Int {
        val BUFFER_SIZE = 1024 * 4 // 4KB
        var size = 0
        var read: Int = 0
        val buffer = ByteArray(BUFFER_SIZE)

        do {
            read = input.read(buffer)
            if (-1 == read) {
                break
            }

            output.write(buffer, 0, read)
            size += read
        } while (true)

        return size
    }
    /**
     * Fetches the file's metadata, then streams its media content into
     * filesDir/QuickMemoBackup.zip, replacing any earlier download.
     */
    public fun readFile(_context: Activity, fileId: String): Task<Void> {
        return Tasks.call(Executors.newSingleThreadExecutor(), Callable<Void> {
            // Retrieve the metadata as a File object.
            val metadata = driveService!!.files().get(fileId).execute()
            val name = metadata.name

            driveService!!.files().get(fileId).executeMediaAsInputStream().use { `is` ->
                BufferedInputStream(BufferedInputStream(`is`)).use { bis ->
                    FileOutputStream(_context.filesDir.path + "/QuickMemoBackup.zip").use { fos ->
                        val buffer = ByteArray(1024 * 4)
                        var r: Int
                        do {
                            r = bis.read(buffer)
                            if (r != -1) {
                                fos.write(buffer, 0, r)
                            } else {
                                fos.close()
                                break
                            }
                        } while (true)
                    }
                }
            }
            null
        })
    }

    public fun adjustRestoredData(_context: Activity) {
        // The loop below requires the rows of a note, and of a page within it, to be adjacent in
        // this list.
        val restoredHusenDAOs = UserHusenDAO.createDAOs(SQLiteManager(_context).select(SQL.SELECT_ALL_HUSEN_FOR_RESTORE))

        val property = PropertyDirector.getInstance(_context)
        // Starting from the first row's note id keeps the first row from resetting extraPage; with
        // an empty list the loop does not run.
        var lasttime_note_id = if (restoredHusenDAOs.size > 0) restoredHusenDAOs[0].note_id else 0
        // Number of pages already inserted in the current note, added to each later page number in
        // that note.
        var extraPage = 0
        var index = 0
        while (index < restoredHusenDAOs.size) {

            if (lasttime_note_id != restoredHusenDAOs[index].note_id) {
                //次のノートにiterationが移ったら、加算ページをリセットする、次の幅の調整で必要だから
                lasttime_note_id = restoredHusenDAOs[index].note_id
                extraPage = 0
            }
            // dpY is stored in dp, while the husen height and background height are pixels, so it
            // is converted first.
            val dpY = CommonUtil.dp2px(_context, restoredHusenDAOs[index].dpY)
            //縦方向に入らない場合
            if (dpY + _context.resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT) > property.getBgHeight()) {
                // Example: rows of one note at pages 1, 1, 1, 2 where the second row overflows.
                // Rows 2 and 3 move to page 1+0+1=2, extraPage becomes 1, and the page-2 row
                // slides to 3.
                val tempNoteId = restoredHusenDAOs[index].note_id  //新しくページを増やしてあげるページの範囲
                val tempPage = restoredHusenDAOs[index].page

                //新しいページの最上部に行くようにする
                var bottomValue = dpY * -1
                //購読していない場合は広告が入るので、その高さ分だけ下げる
                if (!BillingClientUtil.getInstance(_context).isSubscribed()) {
                    bottomValue = bottomValue + _context.resources.getDimensionPixelSize(R.dimen.AD_HEIGHT)
                }

                //幅を調整
                while (index < restoredHusenDAOs.size && tempNoteId == restoredHusenDAOs[index].note_id && tempPage == restoredHusenDAOs[index].page) {
                    // The new y is the husen's own y plus bottomValue, stored in dp: the first
                    // note lands at 0 when subscribed, or AD_HEIGHT otherwise, at the top of the
                    // new page, and the others keep their distance below it. The page becomes
                    // page + extraPage + 1, which also counts pages already inserted earlier in
                    // this note.
                    SQLiteManager(_context).adjustHusensForRestore(
                        restoredHusenDAOs[index].page + extraPage + 1,
                        CommonUtil.px2dp(_context, CommonUtil.dp2px(_context, restoredHusenDAOs[index].dpY) + bottomValue),
                        restoredHusenDAOs[index].serial
                    )
                    //同じページの付箋はまとめて次のページへ移す
                    index = index + 1
                }
                // One new page now exists in this note, so every later page of it is shifted by
                // one more.
                extraPage = extraPage + 1

                var sub: Int = 0
                // Slides every remaining husen of the note, later pages included, without
                // advancing index, so those husens are still checked for overflow by the outer
                // loop.
                while (index + sub < restoredHusenDAOs.size && tempNoteId == restoredHusenDAOs[index + sub].note_id) {
                    // Computed from the page as read before any change plus all pages inserted so
                    // far, so repeated inserts accumulate, for example original page 2 with
                    // extraPage 2 gives page 4.
                    val afterPage = restoredHusenDAOs[index + sub].page + extraPage

                    SQLiteManager(_context).slidePagesForRestore(afterPage, restoredHusenDAOs[index + sub].serial)

                    //次のモノも加算しないと、まだ調整していないページにいってしまい、調整されない事態になる
                    sub = sub + 1
                }
                // index already stands on the next page's first husen, which is checked next.
                continue
            }
            // This husen fits on its page, so it keeps its place and the loop moves on.
            index = index + 1
        }
    }
}
