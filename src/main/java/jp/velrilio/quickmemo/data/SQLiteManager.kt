/*
 * Keeps the app's local SQLite data for notes, categories, sticky notes (husen), photos, timers,
 * logs, follows and the passcode, and seeds the database from a bundled asset the first time it is
 * opened. On first open, the platform's onCreate raises needCreateDatabase. The overridden
 * database getters then close the new file, overwrite it with the asset copy and reopen it. Most
 * members build an argument array in the placeholder order of a statement in SQL and pass it to
 * select or update. Those two route through Anko's use block, so every call opens and releases the
 * database on its own. Some deletions also touch files under filesDir, refresh
 * PushNotificationUtil or broadcast LOAD_NOTE.
 */
package jp.velrilio.quickmemo.data

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.PushNotificationUtil
import jp.velrilio.quickmemo.view.canvas.CanvasView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import jp.velrilio.quickmemo.view.canvas.PaintPartsView

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList

/**
 * DB_FILE_NAME is both the name of the asset to copy and the name of the database file the helper
 * opens.
 */
class SQLiteManager(context: Context) : ManagedSQLiteOpenHelper(context, DB_FILE_NAME) {
    /**
     * Set only by onCreate and cleared by copyDatabase, so the asset copy runs once, on the first
     * open that finds no database file.
     */
    private var needCreateDatabase: Boolean = false
    private val _context: Context
    /**
     * The real file behind the helper; writing to it in copyDatabase replaces the database the
     * helper opens next.
     */
    private val dbPath: File

    init {
        this._context = context
        this.dbPath = _context.getDatabasePath(Companion.DB_FILE_NAME)
    }

    /**
     * The platform calls this from inside super.getReadableDatabase or getWritableDatabase while
     * the new, empty file is open. It only raises the flag, and the getters do the copy once that
     * call has returned.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        super.onOpen(db)
        needCreateDatabase = true
    }

    /**
     * Overriding this stops the platform's default downgrade handler, which throws; the body
     * writes oldVersion back into the database's user_version.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db!!.version = oldVersion
    }

    /**
     * Anko's use opens the database through these getters, so the asset copy also happens on the
     * first select or update.
     */
    override fun getReadableDatabase(): SQLiteDatabase {
        var database = super.getReadableDatabase()
        if (needCreateDatabase) database = copyDatabase(database)
        return database
    }

    override fun getWritableDatabase(): SQLiteDatabase {
        var database = super.getWritableDatabase()
        if (needCreateDatabase) database = copyDatabase(database)
        return database
    }

    //assetsのDBファイルで置き換える
    fun copyDatabase(database: SQLiteDatabase): SQLiteDatabase {
        // The open handle is closed before its file is overwritten, and the reopened handle is
        // returned in its place.
        database.close()
        // Both streams are closed by use even if the copy throws. In that case the flag stays set
        // and the next getter call tries again.
        _context.assets.open(DB_FILE_NAME).use { inputStream ->
            FileOutputStream(dbPath).use { fileOutputStream -> copy(inputStream, fileOutputStream) }
        }
        // Cleared before reopening so that the getWritableDatabase call below does not copy again.
        needCreateDatabase = false
        return super.getWritableDatabase()
    }

    companion object {
        var DB_FILE_NAME = "QuickMemo.sqlite"
            private set

        /**
         * Copies until read returns -1 and returns the total bytes written. For example, a
         * 10000-byte asset read as 4096, 4096 and 1808 returns 10000.
         */
        @Throws(IOException::class)
        fun copy(i: InputStream, o: OutputStream): Int {
            var readSize = 0
            val buffer = ByteArray(4096)
            var length = 0
            do {
                length = i.read(buffer)
                if (-1 == length) break
                o.write(buffer, 0, length)
                readSize += length
            } while (true)
            return readSize
        }
    }

    /**
     * Each argument is bound as its toString() text, so a null argument becomes the text "null"
     * rather than SQL NULL. Rows are turned into column-name maps by Parser, and the starting
     * value is replaced whenever the query runs.
     */
    fun select(sql: String, tempArgs: Array<out Any?> = arrayOf()): List<Map<String, Any?>> {
        var result: List<Map<String, Any?>> = listOf(mapOf("" to ""))
        use {
            val args = arrayOfNulls<String>(tempArgs.size)
            for (i in 0..tempArgs.size - 1) args[i] = tempArgs[i].toString()

            // Inside use, rawQuery and the calls like it resolve to the SQLiteDatabase receiver,
            // not to this class's own methods of the same name.
            val cur = rawQuery(sql, args)
            result = cur.parseList(Parser())
        }
        return result
    }

    /**
     * Runs any statement through exec, not only UPDATE: most INSERT and DELETE statements in this
     * class go through here. It returns 0 whatever the statement changed.
     */
    fun update(sql: String, tempArgs: Array<out Any?> = arrayOf()): Int {
        exec(sql, tempArgs)
        return 0
    }

    /**
     * Every value is stored as its toString() text, so a Boolean becomes "true" or "false". It
     * returns the number of rows SQLiteDatabase.update reports.
     */
    fun update(tableName: String, values: List<Pair<String, Any?>>, whereClause: String, tempWhereArgs: Array<Any>): Int {
        var result: Int = 0
        val values_ = ContentValues()
        values.forEach { values_.put(it.first, it.second.toString()) }
        use {
            val whereArgs = arrayOfNulls<String>(tempWhereArgs.size)
            for (i in 0..tempWhereArgs.size - 1) whereArgs[i] = tempWhereArgs[i].toString()
            // This resolves to SQLiteDatabase.update(String, ContentValues, String, Array),
            // because the lambda's receiver is the database.
            result = update(tableName, values_, whereClause, whereArgs)
        }

        return result
    }

    /**
     * Returns the row id SQLiteDatabase.insert gives, which is -1 on failure. The empty string is
     * passed as its nullColumnHack argument.
     */
    fun insert(tableName: String, values: List<Pair<String, Any?>>): Long {
        var result: Long = 0
        val values_ = ContentValues()
        values.forEach { values_.put(it.first, it.second.toString()) }
        use {
            result = insert(tableName, "", values_)
        }
        return result
    }

    fun delete(tableName: String, whereClause: String, tempWhereArgs: Array<Any>): Int {
        var result: Int = 0
        use {
            val whereArgs = arrayOfNulls<String>(tempWhereArgs.size)
            for (i in 0..tempWhereArgs.size - 1) whereArgs[i] = tempWhereArgs[i].toString()
            result = delete(tableName, whereClause, whereArgs)
        }
        return result
    }

    /**
     * With arguments, execSQL binds them as objects; with none, the plain overload is used.
     */
    fun exec(sql: String, args: Array<out Any?> = arrayOf()) {
        use {
            if (args.size > 0) execSQL(sql, args) else execSQL(sql)
        }
    }

    /**
     * Reads the first row's note_id, so the query must return at least one row, or indexing [0]
     * throws.
     */
    val firstNoteId: Int get() = select(SQL.SELECT_FIRST_NOTE_ID)[0]["note_id"].toString().toInt()

    //背景を変更した時にユーザー設定を更新
    fun updateHusenList(husenBgDatas: List<HusenBgData>) {
        // Works through a second SQLiteManager on the same context. The note whose list is changed
        // is the current setting.noteId.
        val setting = PropertyDirector.getInstance(_context)
        val db = SQLiteManager(_context)

        //保存済み背景リストを取得
        val husenList: List<HusenListDAO> =
                HusenListDAO.createDAOs(db.select(SQL.HUSEN_LIST_BG, arrayOf(setting.noteId)))

        // Position i is the list index. Rows already saved are updated in place and the rest are
        // inserted, so 3 saved rows and 5 new backgrounds give updates for 0 to 2 and inserts for
        // 3 and 4. Saved rows past the new list's size stay as they are.
        for (i in 0..husenBgDatas.size - 1) {
            if (husenList.size > i) {
                db.update(SQL.UPDATE_USER_HUSEN_LIST, arrayOf(husenBgDatas[i].bgType, husenBgDatas[i].bgNo, husenBgDatas[i].bgName, setting.noteId, i))
            } else {
                db.update(SQL.INSERT_USER_HUSEN_LIST, arrayOf(setting.noteId, i, husenBgDatas[i].bgType, husenBgDatas[i].bgNo, husenBgDatas[i].bgName))
            }
        }
    }

    fun getHusenWithNoteId(noteid: Int, page: Int): List<UserHusenDAO> =
            UserHusenDAO.createDAOs(select(SQL.HUSEN_LIST, arrayOf(noteid, page)))

    /**
     * True when the count for this path is at least 1.
     */
    fun isAddedImageHusen(path: String): Boolean = select(SQL.COUNT_USER_ADDED_HUSEN, arrayOf(path))[0]["count"].toString().toInt() > 0

    fun addUserAddedHusen(blobFileName: String) {
        // The time is stored in whole seconds since the epoch, as in every other timestamp this
        // class writes.
        update(SQL.INSERT_USER_ADDED_HUSEN, arrayOf(blobFileName, System.currentTimeMillis() / 1000))
    }

    /**
     * Same count test as isAddedImageHusen, but keyed by image id.
     */
    fun addedUserImg(imgId: Int) = select(SQL.SELECT_USER_ADDED_IMG, arrayOf(imgId))[0]["count"].toString().toInt() > 0

    fun addUserImg(imgId: Int) {
        update(SQL.INSERT_USER_ADDED_IMG, arrayOf(imgId))
    }

    fun deleteUserAddedHusen(blobFileName: String) {
        update(SQL.DELETE_USER_ADDED_HUSEN, arrayOf(blobFileName))
    }

    fun deleteUserImageHusen(path: String) {
        update(SQL.DELETE_USER_IMG_HUSEN, arrayOf(path))
    }


    fun addHusen(husen: Husen): Int {
        // Depth is the parent's current child count, so a note saved as the sixth child of its
        // parent gets depth 6. The cast throws if the view has no ViewGroup parent.
        husen.depth = (husen.getParent() as ViewGroup).childCount
        val setting = PropertyDirector.getInstance(_context)
        // One timestamp fills create_time, update_time and depth_update_time, so all three match
        // in the row and on the Husen.
        val currentTime: Long = System.currentTimeMillis() / 1000
        var result: Long = 0
        use {
            // Anko's vararg insert builds the ContentValues from the pairs. Positions and width
            // are converted from px to dp before storing.
            result = insert(
                    "USER_HUSEN",
                    "note_id" to setting.noteId,
                    "text" to husen.text,
                    "width" to CommonUtil.px2dp(_context, husen.getWidth()), //px→dp
                    "bg_type" to husen.bgType,
                    "bg_no" to husen.bgNo,
                    "bg_name" to husen.bgName,
                    "text_color" to husen.textColor,
                    "text_size" to husen.textSizeDp,
                    "x" to CommonUtil.px2dp(_context, husen.getX().toInt()), //px→dp
                    "y" to CommonUtil.px2dp(_context, husen.getY().toInt()), //px→dp
                    "page" to husen.page,
                    "create_time" to currentTime,
                    "update_time" to currentTime,
                    "checked" to false,
                    "depth" to husen.depth,
                    "depth_update_time" to currentTime
            )
        }
        // A failed insert gives -1 (0 if it never ran), and the note keeps no serial.
        if (result <= 0L) return -1
        var list: List<Map<String, Any?>> = listOf(mapOf("" to ""))
        use {
            // The new serial is taken as the largest serial in USER_HUSEN after the insert, not
            // from the rowid the insert returned.
            val res = rawQuery("SELECT max(serial) as serial FROM USER_HUSEN;", arrayOf())
            list = res.parseList(Parser())
        }
        if (list.size == 0) return -1
        val serial = list[0]["serial"].toString().toInt()
        husen.serial = serial
        husen.createTime = currentTime
        husen.updateTime = currentTime
        // The Husen gets its serial and times only after both database steps succeed; on a -1
        // return it is left unchanged.
        husen.updateDisplayDate()
        return serial
    }

    //ページ移動リスト用のデータ取得
    fun getHusenPageDatasWithNoteId(noteId: Int): List<Map<String, Any?>> {
        var list: List<Map<String, Any?>> = listOf(mapOf("" to ""))
        use {
            // UNION drops repeats, so a page holding both sticky notes and photos appears once,
            // and the pages come in ascending order. Deleted sticky notes are left out, while
            // photos are not filtered by a deleted flag.
            val cur = rawQuery("SELECT page FROM (SELECT page FROM USER_HUSEN WHERE note_id = ? AND deleted = 0 UNION SELECT page FROM USER_PHOTO WHERE note_id = ?) ORDER BY page;", arrayOf(noteId.toString(), noteId.toString()))
            list = cur.parseList(Parser())
        }
        return list
    }

    fun updateHusen(husen: Husen) {
        updateHusen(husen, true)
    }

    fun updateHusen(husen: Husen, updateUpdateTime: Boolean) {
        // Unlike addHusen, the parent must be a CanvasView here, or the cast throws.
        husen.depth = (husen.getParent() as CanvasView).childCount
        val currentTime: Long = System.currentTimeMillis() / 1000
        //付箋に関係するTIMERの数を取得
        val list = select(SQL.GET_TIMER_COUNT_FROM_SERIAL_AND_TEXT, arrayOf(husen.serial, currentTime, husen.text))
        // The timer count is taken before the row is rewritten; if it is positive, scheduled
        // notifications are rebuilt after the write.
        val affectAlert: Boolean = list[0]["count"].toString().toInt() > 0

        val setting = PropertyDirector.getInstance(_context)
        if (updateUpdateTime) {
            // Each array must follow its statement's placeholders. Here currentTime appears twice,
            // before and after depth; the NO_CHANGE form has it only after depth, so the stored
            // update_time is kept.
            update(SQL.UPDATE_HUSEN, arrayOf(setting.noteId, husen.text, husen.bgType, husen.bgNo, husen.bgName, husen.textColor, husen.textSizeDp, CommonUtil.px2dp(_context, husen.getX().toInt()), CommonUtil.px2dp(_context, husen.getY().toInt()), CommonUtil.px2dp(_context, husen.getWidth()), husen.page, currentTime, husen.depth, currentTime, husen.serial))
            husen.updateTime = currentTime
            husen.updateDisplayDate()
        } else {
            update(SQL.UPDATE_HUSEN_NO_CHANGE_UPDATE_TIME, arrayOf(setting.noteId, husen.text, husen.bgType, husen.bgNo, husen.bgName, husen.textColor, husen.textSizeDp, CommonUtil.px2dp(_context, husen.getX().toInt()), CommonUtil.px2dp(_context, husen.getY().toInt()), CommonUtil.px2dp(_context, husen.getWidth()), husen.page, husen.depth, currentTime, husen.serial))
        }
        if (affectAlert) PushNotificationUtil(_context).update()
    }

    fun setTimer(timerTime: Long, alarmName: String, repeatType: Int, serial: Int) {
        //アラーム時刻を更新
        val list = select(SQL.GET_TIMER, arrayOf(serial))
        // An empty result means the serial has no timer yet. Otherwise only the first row's
        // timer_id is updated, and the !! throws if that column is null.
        if (list.size == 0) {
            //INSERT
            update(SQL.INSERT_TIMER, arrayOf(serial, timerTime, repeatType, alarmName))
        } else {
            //UPDATE
            update(SQL.UPDATE_TIMER, arrayOf(timerTime, repeatType, alarmName, list[0]["timer_id"]!!))
        }
    }

    /**
     * Passes the current time in seconds so the query can compare it with the stored timer times.
     */
    fun getTimerList(): List<TimerDAO> = TimerDAO.createDAOs(select(SQL.GET_TIMER_LIST, arrayOf(Date().time / 1000)))

    fun deleteHusen(serial: Int) {
        // A logical delete that stamps the time in seconds; notifications are then rebuilt
        // unconditionally.
        update(SQL.LOGICAL_DELETE_HUSEN, arrayOf(Date().time / 1000, serial))
        PushNotificationUtil(this@SQLiteManager._context).update()
    }

    //写真の付箋の削除
    fun deletePhoto(paintParts: PaintPartsView) {
        update(SQL.DELETE_PHOTO, arrayOf(paintParts.photoId))

        // Photos are grouped in folders by the next multiple of 100 above the id: id 257 gives
        // 300, and id 300 gives 400.
        val hundred = paintParts.photoId / 100 * 100 + 100;
        val dir = _context.getFilesDir();
        var path = dir.getPath() + "/image/canvas/photo/" + hundred + "/" + paintParts.photoId + "_photo@2x.png";
        // File.delete returns false for a missing file and throws no exception, so a photo without
        // one of the two images is still handled.
        File(path).delete();
        path = dir.getPath() + "/image/canvas/photo/" + hundred + "/" + paintParts.photoId + "_basephoto@2x.jpg";
        File(path).delete();
    }

    //付箋のアラームを削除
    fun deleteHusenTimers(husen: Husen) {
        // Resets the Husen's alarmTime in memory and redraws its date, so the view matches the
        // database without a reload.
        update(SQL.DELETE_HUSEN_TIMERS, arrayOf(husen.serial))
        husen.alarmTime = 0
        husen.updateDisplayDate()
    }

    //特定の付箋アラームを削除
    fun deleteTimerAtSerial(serial: Int) {
        update(SQL.DELETE_HUSEN_TIMERS, arrayOf(serial))
        val intent = Intent()
        intent.action = Config.IntentKey.LOAD_NOTE.name
        // sendBroadcastSync runs the registered receivers before it returns, so the note is
        // reloaded by the time this method ends.
        LocalBroadcastManager.getInstance(_context).sendBroadcastSync(intent)
    }

    //保存済み付箋背景を取得
    fun getHusenListBg(noteId: Int): List<HusenListDAO> {
        // Rows saved for the note come first; the loop below only appends entries for the missing
        // positions.
        val husenList: MutableList<HusenListDAO> = HusenListDAO.createDAOs(select(SQL.HUSEN_LIST_BG, arrayOf(noteId))).toMutableList()

        val setting = PropertyDirector.getInstance(_context)
        //保存済み背景が見つからない場合、またはnoteのHusenNumが増えて足りない場合は新しくリストにしてMAKE
        if (husenList.size == 0 || husenList.size < setting.husenNum) {
            //noteのHusenNumに合わせて新しい付箋背景リストを作成
            val step = Config.husenColors.size / setting.husenNum
            // Defaults are spread evenly over Config.husenColors. With 12 colours and husenNum 4,
            // step is 3 and positions 0 to 3 take colours 0, 3, 6 and 9. If 2 rows are already
            // saved, only positions 2 and 3 are added, using colours 6 and 9.
            for (i in husenList.size..setting.husenNum - 1) {
                val data = mapOf("bg_type" to "color", "bg_name" to "", "bg_no" to Config.husenColors[i * step])
                husenList.add(HusenListDAO(data))
            }
        }

        // Extra saved rows are not deleted; they are only cut from the returned list.
        if (husenList.size > setting.husenNum) {
            return husenList.subList(0, setting.husenNum)
        }

        return husenList
    }

    //DBからNoteの情報を取得
    fun getNoteWithNoteId(noteId: Int): NoteDAO {
        var noteList: List<NoteDAO> = NoteDAO.createDAOs(select(SQL.HUSEN_NOTE, arrayOf(noteId)))
        // When the id matches no note, the first note returned by HUSEN_NOTE_LIMIT1 is used
        // instead; if that is also empty, [0] throws.
        if (noteList.size == 0) noteList = NoteDAO.createDAOs(select(SQL.HUSEN_NOTE_LIMIT1))
        return noteList[0]
    }

    //Propertyの設定をDBに反映
    fun updateNote() {
        val setting = PropertyDirector.getInstance(_context)
        // Copies the background and last page from PropertyDirector into the current note's row.
        update(SQL.UPDATE_NOTE, arrayOf(setting.noteBgNo, setting.noteBgType, setting.noteBgFix, setting.lastPage, setting.noteId))
    }

    //仮の画像付箋をDBに作成して最大IDを返す
    fun insertPreUserImage(): Int {
        val currentTime: Long = Date().time / 1000
        update(SQL.INSERT_PRE_USER_IMG_HUSEN, arrayOf(currentTime))
        // The id is read back as the current maximum, so it belongs to this insert only if nothing
        // else inserts in between.
        return getMaxUserImageId()
    }

    fun getMaxUserImageId(): Int = select(SQL.SELECT_MAX_USER_IMG_HUSEN_ID)[0]["max"].toString().toInt()

    //DBにimg情報を追加
    fun addUserImageHusen(path: String, husenId: Int) {
        update(SQL.SET_USER_IMG_HUSEN, arrayOf(path, husenId))
    }

    fun deleteUserImageHusenWithHusenId(husenNo: Int) {
        update(SQL.DELETE_USER_IMG_HUSEN_WITH_ID, arrayOf(husenNo))
    }

    fun getUserImageList(): List<UserImgHusenDAO> {
        return UserImgHusenDAO.createDAOs(select(SQL.SELECT_USER_IMG_HUSEN_LIST))
    }

    fun adjustHusensForRestore(destPage: Int, destY: Int, serial: Int) {
        update(SQL.UPDATE_HUSENS_FOR_ADJUST, arrayOf(destPage, destY, serial))
    }

    fun slidePagesForRestore(destPage: Int, serial: Int) {
        update(SQL.UPDATE_HUSENS_FOR_SLIDE, arrayOf(destPage, serial))
    }

    val maxPhotoID: Int get() = select(SQL.MAX_PHOTO_ID)[0]["photo_id"].toString().toInt()

    fun getPhotoWithNoteId(noteId: Int, page: Int): List<UserPhotoDAO> {
        return UserPhotoDAO.createDAOs(select(SQL.PHOTO_LIST, arrayOf(noteId, page)))
    }

    //DBに新規PhotoParts作成
    fun insertPhoto(dpTx: Int, dpTy: Int, dpWidth: Int, dpHeight: Int, page: Int, uri: String) {
        val setting = PropertyDirector.getInstance(_context)
        // The array order must match INSERT_PHOTO's placeholders. The position and size are in dp,
        // and the time is in seconds.
        update(SQL.INSERT_PHOTO, arrayOf(setting.noteId, 1, 0, 0, 1, dpTx, dpTy, 0, 0, dpWidth, dpHeight, 0, 1, page, uri, Date().time / 1000))
    }

    //DBに現在のPhoto状態を反映
    fun savePhotoStatus(paintParts: PaintPartsView) {
        // As in addHusen, depth is the parent's child count at the moment of saving, and the
        // translation is converted from px to dp.
        paintParts.depth = (paintParts.getParent() as ViewGroup).childCount
        val currentTime: Long = Date().time / 1000
        update(SQL.UPDATE_PHOTO, arrayOf(PropertyDirector.getInstance(_context).noteId, paintParts.getA(), paintParts.getB(), paintParts.getC(),
                paintParts.getD(), CommonUtil.px2dp(_context, paintParts.getTx().toInt()), CommonUtil.px2dp(_context, paintParts.getTy().toInt()),
                0, 0, 0, 0, 0, paintParts.depth, paintParts.page, currentTime, paintParts.photoId))
    }


    fun addNote(categoryId: Int, name: String, secret: Boolean): Int {
        // The category's sort values are shifted before the insert. The new note's id is then read
        // back as the largest note id.
        exec(SQL.SHIFT_NOTE_SORT, arrayOf(categoryId))
        update(SQL.INSERT_NOTE, arrayOf(categoryId, name, 0, 0, 0, if (secret) 1 else 0))
        val noteList: List<NoteDAO> = NoteDAO.createDAOs(select(SQL.MAX_NOTE_ID))
        return noteList[0].note_id
    }

    fun addCategory(name: String, secret: Boolean): Int {
        // Same pattern as addNote, but the shift covers all categories because no argument is
        // passed.
        exec(SQL.SHIFT_CATEGORY_SORT)
        update(SQL.INSERT_CATEGORY, arrayOf(name, 0, if (secret) 1 else 0))
        val noteList: List<CategoryDAO> = CategoryDAO.createDAOs(select(SQL.MAX_CATEGORY_ID))
        return noteList[0].category_id
    }


    fun updateNoteName(noteName: String, badgeCount: Int, noteId: Int) {
        update(SQL.UPDATE_NOTE_NAME_AND_BADGE_COUNT, arrayOf(noteName, badgeCount, noteId))
    }

    fun updateCategory(name: String, categoryId: Int) {
        update(SQL.UPDATE_CATEGORY_NAME, arrayOf(name, categoryId))
    }

    fun getNoteSort(noteId: Int): Int {
        return NoteDAO.createDAOs(select(SQL.NOTE_SORT, arrayOf(noteId)))[0].sort
    }

    fun updateNoteSort(noteId: Int, categoryId: Int, sort: Int) {
        update(SQL.UPDATE_NOTE_ORDER, arrayOf(sort, categoryId, noteId))
    }

    fun getCategorySort(categoryId: Int): Int {
        return CategoryDAO.createDAOs(select(SQL.CATEGORY_SORT, arrayOf(categoryId)))[0].sort
    }

    fun updateCategorySort(categoryId: Int, sort: Int) {
        update(SQL.UPDATE_CATEGORY_ORDER, arrayOf(sort, categoryId))
    }

    val noteNum: Int get() {
        return select(SQL.NOTE_NUM)[0]["count"].toString().toInt()
    }

    fun deleteNote(noteId: Int) {
        // The note is marked deleted first. The sticky notes are marked only after the timer count
        // below has been taken.
        update(SQL.LOGICAL_DELETE_NOTE, arrayOf(noteId))
        //アラーム時刻を確認して必要ならPushNotification更新処理が必要
        val list = select(SQL.GET_TIMER_COUNT_FROM_NOTE_ID, arrayOf(noteId, Date().time / 1000))
        val affectAlert: Boolean = list[0]["count"].toString().toInt() > 0
        update(SQL.LOGICAL_DELETE_HUSEN_NOTE, arrayOf(Date().time / 1000, noteId))
        if (affectAlert) {
            PushNotificationUtil(_context).update()
        }
        // This removes the row for good only if the trash holds nothing of the note; otherwise the
        // note stays logically deleted.
        physicalDeleteNote(noteId)
    }

    fun deletePhotoBg(noteId: Int) {
        val dir = _context.getFilesDir();
        // Background photos live under filesDir/photo as bg_<noteId>@2x.jpg; duplicateNote copies
        // this same file name.
        val path = dir.getPath() + "/photo/bg_" + noteId + "@2x.jpg";
        File(path).delete();
    }

    /**
     * Called after every physicalDeleteNote, so a logically deleted category disappears once
     * nothing of it is left in the trash.
     */
    fun physicalDeleteCategory(categoryId: Int) {
        val list = select(SQL.GOMIBAKO_CATEGORY, arrayOf(categoryId))
        // The deleted flag is counted, not read from GOMIBAKO_CATEGORY, so a category whose row
        // an earlier purge already removed gives 0.
        if (list[0]["count"].toString().toInt() == 0 && select(SQL.DELETED_CATEGORY_COUNT, arrayOf(categoryId))[0]["count"].toString().toInt() == 1) {
            update(SQL.DELETE_CATEGORY, arrayOf(categoryId))
        }
    }


    fun categoryIdFromNoteId(noteId: Int): Int {
        return select(SQL.CATEGORY_ID_FROM_NOTE_ID, arrayOf(noteId))[0]["category_id"].toString().toInt()
    }

    fun isSecretCategory(categoryid: Int): Boolean {
        // The category counts as secret when its secret column is non-zero.
        return CategoryDAO.createDAOs(select(SQL.IS_SECRET_CATEGORY, arrayOf(categoryid)))[0].secret != 0
    }

    val categoryNum: Int get() {
        return select(SQL.CATEGORY_NUM)[0]["count"].toString().toInt()
    }

    val secretCategoryNum: Int get() {
        return select(SQL.CATEGORY_NUM_SECRET)[0]["count"].toString().toInt()
    }

    fun deleteCategory(categoryId: Int) {
        // The category, then its sticky notes, then its notes are marked deleted; the timer count
        // is taken before the sticky notes are marked.
        update(SQL.LOGICAL_DELETE_CATEGORY, arrayOf(categoryId))
        //アラーム時刻を確認して必要ならPushNotification更新処理が必要
        val list = select(SQL.GET_TIMER_COUNT_FROM_CATEGORY_ID, arrayOf(categoryId, Date().time / 1000))
        val affectAlert: Boolean = list[0]["count"].toString().toInt() > 0
        update(SQL.LOGICAL_DELETE_HUSEN_WITH_CATEGORY_ID, arrayOf(categoryId))
        if (affectAlert) {
            PushNotificationUtil(_context).update()
        }
        update(SQL.LOGICAL_DELETE_NOTE_WITH_CATEGORY_ID, arrayOf(categoryId))
        // Each note of the category is offered for physical deletion, and each of those calls also
        // tries to remove the category.
        for (note in noteIdFromCategoryId(categoryId)) {
            physicalDeleteNote(note.note_id)
        }
        physicalDeleteCategory(categoryId)
    }

    fun noteIdFromCategoryId(categoryId: Int): List<NoteDAO> {
        return NoteDAO.createDAOs(select(SQL.NOTE_ID_FROM_CATEGORY_ID, arrayOf(categoryId)))
    }

    /**
     * The category id is read first so the category check at the end can still run after the note
     * row is removed.
     */
    fun physicalDeleteNote(noteId: Int) {
        //カテゴリーIDを取得
        val categoryId: Int = select(SQL.CATEGORY_ID_FROM_NOTE_ID, arrayOf(noteId))[0]["category_id"].toString().toInt()

        val list = select(SQL.GOMIBAKO_NOTE, arrayOf(noteId))
        // Both conditions must hold: the note is marked deleted and nothing of it remains in the
        // trash. The flag is read from the note's own row.
        if (list[0]["count"].toString().toInt() == 0 && select(SQL.NOTE_BY_NOTEID, arrayOf(noteId))[0]["deleted"].toString().toInt() == 1) {
            update(SQL.DELETE_NOTE, arrayOf(noteId))
            update(SQL.DELETE_HUSEN_LIST, arrayOf(noteId))
            deletePhotoBg(noteId);
        }
        // This runs even when the note is kept, so the category check happens on every call.
        physicalDeleteCategory(categoryId)
    }

    fun updateFavorite(favorite: Int, noteId: Int) {
        update(SQL.UPDATE_NOTE_FAVORITE, arrayOf(favorite, noteId))
    }

    // パスコードを返す
    fun getPasscode(): String {
        return select(SQL.SELECT_PASSWORD)[0]["password"].toString()
    }

    // パスコードを更新する
    fun setPasscode(password: String) {
        update(SQL.UPDATE_PASSWORD, arrayOf(password));
    }

    // 一つの付箋にに対するあらゆるログを配列で返す
    fun husenLog(serial: Int): ArrayList<HusenLogDAO> {
        return HusenLogDAO.createDAOs(select(SQL.SELECT_HUSENLOG, arrayOf(serial)))
    }

    // 付箋のログを削除する
    fun deleteAHusenLog(serial: Int, createTime: Long) {
        update(SQL.DELETE_A_HUSENLOG, arrayOf(serial, createTime))
    }

    fun addHusenLog(husen: Husen) {
        val now = Date().time / 1000
        val text = husen.text
        val bg_no = husen.bgNo
        val text_color = husen.textColor
        val text_size = husen.textSizeDp
        val bg_type = husen.bgType
        val bg_name = husen.bgName
        val dp_width = husen.getWidth()
        update(SQL.INSERT_HUSENLOG, arrayOf(husen.serial, text, bg_no, text_color, text_size, now, bg_type, bg_name, dp_width))
    }

    fun deleteLockData() {
        // The secret categories and sticky notes go first. The secret note ids are read before
        // DELETE_SECRET_NOTE, because their background files and the current-note check need them.
        update(SQL.DELETE_SECRET_CATEGORY)
        update(SQL.DELETE_SECRET_HUSEN)
        var include_secret_note = false;
        val secret_notes = NoteDAO.createDAOs(select(SQL.SECRET_NOTE_ID))
        for (sn in secret_notes) {
            if (PropertyDirector.getInstance(_context).noteId == sn.note_id) include_secret_note = true;
            deletePhotoBg(sn.note_id)
        }
        update(SQL.DELETE_SECRET_NOTE)
        // A new, empty secret category and note are created after the old ones are removed.
        exec(SQL.INSERT_NEW_SECRET_CATEGORY)
        exec(SQL.INSERT_NEW_SECRET_NOTE)
        // Only if the note on screen was secret does the app switch to the first remaining note,
        // clear both lock flags and reload synchronously.
        if (include_secret_note) {
            val noteId = NoteDAO.createDAOs(select(SQL.HUSEN_NOTE_LIMIT1))[0].note_id
            PropertyDirector.getInstance(_context).noteId = noteId
            PropertyDirector.getInstance(_context).isLocked = false
            PropertyDirector.getInstance(_context).forLockScreen = false
            val intent = Intent()
            intent.action = Config.IntentKey.LOAD_NOTE.name
            LocalBroadcastManager.getInstance(_context).sendBroadcastSync(intent)
        }
    }

    //削除済み付箋を取得
    fun getDeletedHusen(): List<GomibakoDAO> {
        // While locked, the trash list comes from the query that leaves out the keycode sticky
        // notes.
        if (PropertyDirector.getInstance(_context).isLocked) {
            return GomibakoDAO.createDAOs(select(SQL.DELETED_HUSEN_LIST_WITHOUT_KEYCODEHUSEN))
        } else {
            return GomibakoDAO.createDAOs(select(SQL.DELETED_HUSEN_LIST))
        }
    }

    //付箋を物理削除
    fun physicalDeleteHusen(serial: Int) {
        // The owning note is looked up before the delete runs; [0] throws if the serial has no
        // row.
        val note = NoteDAO.createDAOs(select(SQL.NOTE_ID_FROM_SERIAL, arrayOf(serial)))[0]
        update(SQL.DELETE_HUSEN, arrayOf(serial))

        //コピー予定だったら削除
        val copiedHusenSerials = PropertyDirector.getInstance(_context).copiedHusenSerials
        // Only the first matching serial is removed. The break ends the loop before removeAt
        // shifts the later indices.
        for (i in 0 until copiedHusenSerials.size) {
            if (copiedHusenSerials[i] == serial) {
                PropertyDirector.getInstance(_context).copiedHusenSerials.removeAt(i)
                break
            }
        }

        // Deleting the last trashed sticky note of a note can also purge that note and then its
        // category.
        physicalDeleteNote(note.note_id)

        //timerの数が100より多ければ、物理削除
        if (select(SQL.GET_TIMER_COUNT)[0]["count"].toString().toInt() > 100) {
            // Timer clean-up runs only once more than 100 timer rows exist.
            exec(SQL.DELETE_GARBAGE_TIMERS)
        }
    }

    //ゴミ箱から復元
    fun recoverFromGomibako(serial: Int, noteId: Int, categoryId: Int) {
        // An id of 0 or less skips that level, so the caller can restore just the sticky note, the
        // note or the category.
        if (serial > 0) update(SQL.UPDATE_GOMIBAKO_HUSEN, arrayOf(serial))
        //note,categoryも同時に復活
        if (noteId > 0) update(SQL.UPDATE_GOMIBAKO_NOTE, arrayOf(noteId))
        if (categoryId > 0) update(SQL.UPDATE_GOMIBAKO_CATEGORY, arrayOf(categoryId))

    }

    //指定した付箋にアラームが設定されているか
    fun hasTimerOfHusenAtSerial(serial: Int): Boolean {
        // Passes the current time in seconds, so the query can tell which timers still lie ahead.
        return select(SQL.GET_TIMER_COUNT_FROM_SERIAL, arrayOf(serial, Date().time / 1000))[0]["count"].toString().toInt() > 0
    }

    fun getAllHusenList(noteID: Int): List<UserHusenDAO> {
        return UserHusenDAO.createDAOs(select(SQL.ALL_HUSEN_LIST, arrayOf(noteID)))
    }

    fun updateHusenCheckedWithId(serial: Int, checked: Boolean) {
        update(SQL.UPDATE_HUSEN_CHECKED, arrayOf(if (checked) 1 else 0, serial))
    }

    fun insertCanvasMenu(menuIndex: Int, name: String, status: Int) {
        update(SQL.INSERT_CANVAS_MENU, arrayOf(menuIndex, name, status))
    }

    fun getMaxPage(): Int {
        val settings = PropertyDirector.getInstance(_context)
        val list = select(SQL.SELECT_MAX_PAGE, arrayOf(settings.noteId))
        // A NULL max_page means the note has no pages yet; 10 is also the floor, so max_page 4
        // gives 10 and max_page 14 gives 15.
        if (list[0]["max_page"] == null) {
            return 10
        } else {
            val max: Int = list[0]["max_page"].toString().toInt() + 1
            if (max < 10) return 10
            return max
        }
    }

    //insert
    fun insertPage(page: Int, noteId: Int) {
        // Sticky notes and photos are shifted with the same note and page, so both kinds of
        // content stay on matching pages.
        update(SQL.INSERT_SLIDE_HUSENS, arrayOf(noteId, page))
        update(SQL.INSERT_SLIDE_PHOTO, arrayOf(noteId, page))
    }

    //引数はnoteId
    //戻り値はnoteDAO
    fun duplicateNote(noteId: Int): NoteDAO? {
        // Returns null when the id matches no note; otherwise it returns the source's NoteDAO
        // changed to describe the copy.
        val list = NoteDAO.createDAOs(select(SQL.NOTE_BY_NOTEID, arrayOf(noteId)))
        if (list.size > 0) {
            //1.　Note複製
            val category_id = list[0].category_id
            // The copy takes the slot right after the source. With the source at sort 2, the copy
            // gets 3.
            val sort = list[0].sort + 1;
            val name = list[0].name + " copy"
            update(SQL.DUPLICATE_NOTE, arrayOf(category_id, name, sort, list[0].bg_no, list[0].last_page, list[0].badge_count, list[0].bg_type, list[0].bg_fix, list[0].favorite, list[0].secret))
            //insertしたnote_idを取得
            val newNote_id = NoteDAO(select(SQL.MAX_NOTE_ID)[0]).note_id
            //画像ファイルのコピー
            if (list[0].bg_type == "photo") {
                val dir = _context.getFilesDir();
                val path1 = dir.getPath() + "/photo/"
                val path2 = path1 + "/bg_" + noteId + "@2x.jpg";
                val path3 = path1 + "/bg_" + newNote_id + "@2x.jpg";
                // The background image is copied under the new id, overwriting any file already
                // there.
                File(path2).copyTo(File(path3), true)
            }
            //元のNoteより後ろにあるNoteのsortを更新
            var add = 1

            val noteCategories = select(SQL.NOTE_BY_CATEGORYID, arrayOf(category_id))
            for (ncategory in NoteDAO.createDAOs(noteCategories)) {
                // Notes at the source's sort or later, other than the source and the copy, are
                // renumbered from sort + 1 upward in the order NOTE_BY_CATEGORYID returns them.
                // With the source at 2, notes at 3 and 4 become 4 and 5.
                if (ncategory.sort >= sort - 1) {
                    if (ncategory.note_id != newNote_id && ncategory.note_id != noteId) {
                        updateNoteSort(ncategory.note_id, ncategory.category_id, sort + add)
                        add += 1
                    }
                }
            }
            //2.　付箋複製
            //付箋情報を取得
            val husenList = UserHusenDAO.createDAOs(select(SQL.GET_USER_HUSEN_BY_NOTE_ID, arrayOf(noteId)))
            // Every sticky note is copied with its dp geometry, page and original timestamps,
            // under the new note id.
            for (husen in husenList) {
                update(SQL.INSERT_HUSEN_FULL, arrayOf(newNote_id, husen.text, husen.dpWidth, husen.bg_type, husen.bg_no, husen.bg_name, husen.text_color, husen.text_size, husen.dpX, husen.dpY, husen.page, husen.create_time.time / 1000, husen.update_time.time / 1000, husen.checked, husen.depth, husen.depth_update_time.time / 1000));
            }
            //３.　付箋背景リストを複製
            val user_imghusens = HusenListDAO.createDAOs(select(SQL.HUSEN_LIST_BG, arrayOf(noteId)));
            // Background entries are re-inserted at positions 0 to n-1, so the copy's positions
            // match the list order returned for the source.
            if (user_imghusens.size > 0) {
                for (i in 0..user_imghusens.size - 1) {
                    update(SQL.INSERT_USER_HUSEN_LIST, arrayOf(newNote_id, i, user_imghusens[i].bg_type, user_imghusens[i].bg_no, user_imghusens[i].bg_name))
                }
            }
            //リストにアプリ画面に必要な情報を追加して返す
            list[0].nname = list[0].name + " copy"
            list[0].note_id = newNote_id
            list[0].count = husenList.size
            return list[0];

        } else {
            return null;
        }
    }

    //headNoteに続けてtailNoteの付箋を追記します(移動はしない)
    fun mergeNote(headNoteId: Int, tailNoteId: Int) {
        var add: Int;
        //1.　付箋複製
        //現在の最大ページを取得
        val pages = select(SQL.SELECT_MAX_PAGE, arrayOf(headNoteId))
        // With no sticky note, max_page is NULL and add is -1, so page + add + 1 keeps the tail
        // note's page numbers unchanged.
        if (pages[0]["max_page"] == null) {
            add = -1;
        } else {
            // With the head's last page at 3, a tail note on page 0 lands on page 4, so the tail's
            // pages follow the head's without overlapping.
            add = pages[0]["max_page"].toString().toInt();
        }

        //付箋情報を取得
        val husenList = UserHusenDAO.createDAOs(select(SQL.GET_USER_HUSEN_BY_NOTE_ID, arrayOf(tailNoteId)))
        for (husen in husenList) {
            // Tail notes are copied into the head note and the originals stay in the tail note.
            update(SQL.INSERT_HUSEN_FULL, arrayOf(headNoteId, husen.text, husen.dpWidth, husen.bg_type, husen.bg_no, husen.bg_name, husen.text_color, husen.text_size, husen.dpX, husen.dpY, husen.page + add + 1, husen.create_time.time / 1000, husen.update_time.time / 1000, if (husen.checked) 1 else 0, husen.depth, husen.depth_update_time.time / 1000));
        }
    }

    //削除
    fun removePage(page: Int, noteId: Int) {
        // The page's rows are removed before the slide, so they are not moved along with the later
        // pages.
        update(SQL.DELETE_PAGE, arrayOf(noteId, page))
        update(SQL.DELETE_PAGE_PHOTO, arrayOf(noteId, page))
        update(SQL.SLIDE_HUSENS, arrayOf(noteId, page))
        update(SQL.SLIDE_PHOTO, arrayOf(noteId, page))
        // Notifications are rebuilt after every page removal, whether or not the page had timers.
        PushNotificationUtil(_context).update()
    }

    fun getPhotoWithPhotoID(photoID: Int): List<Map<String, Any?>> {
        return select(SQL.PHOTO_WITH_ID, arrayOf(photoID))
    }

    fun getHusenWithSerial(serial: Int): UserHusenDAO? {
        val list = UserHusenDAO.createDAOs(select(SQL.HUSEN, arrayOf(serial)))
        // Returns null rather than throwing when no sticky note has this serial.
        return if (list.size > 0) list[0] else null
    }

    fun updatePictureNoteId(noteId: Int, photoID: Int) {
        update(SQL.UPDATE_USER_PHOTO_OF_NOTE_ID, arrayOf(noteId, photoID))
    }

    fun updateHusen(noteId: Int, serial: Int) {
        update(SQL.UPDATE_USER_HUSEN_OF_NOTE_ID, arrayOf(noteId, serial))
    }

    fun updateLastPage(page: Int, noteId: Int) {
        update(SQL.UPDATE_NOTE_LAST_PAGE, arrayOf(page, noteId))
    }

    fun updateAddedHusenSort(sort: Int, path: String) {
        update(SQL.UPDATE_USER_ADDED_HUSEN, arrayOf(sort, path))
    }

    fun updateUserImageHusen(uploaded: Boolean, serverId: Int, serverPath: String, path: String) {
        update(SQL.UPDATE_USER_IMG, arrayOf(if (uploaded) 1 else 0, serverId, serverPath, path))
    }

    fun isFollowed(userId: Int): Boolean {
        // The count is compared as text, so any value other than "0" counts as followed.
        return select(SQL.SELECT_FOLLOW, arrayOf(userId))[0]["count"].toString() != "0";
    }

    fun followAt(userId: Int) {
        update(SQL.INSERT_FOLLOW, arrayOf(userId, Date().time / 1000))
    }

    fun unfollowAt(userId: Int) {
        update(SQL.DELETE_FOLLOW, arrayOf(userId))
    }

    /**
     * Left empty, so a version increase runs no migration.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
