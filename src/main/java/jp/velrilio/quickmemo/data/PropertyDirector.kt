/*
 * Keeps app-wide settings and session state in one shared object, backed by the default
 * SharedPreferences, with in-memory flags for screens, locks and loaded pages. Most stored
 * properties read on each access and fall back to a resource or fixed default, which some getters
 * write back on first read. The uuid and nickname accessors also copy their value into the
 * MST_DB_STATUS table through SQLiteManager, so reading them touches the database.
 * followWithTargetUserId sends a follow or unfollow request to the web service, then updates the
 * local follow table, the button and a progress bar on the UI thread.
 */
package jp.velrilio.quickmemo.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.util.CommonUtil
import org.json.JSONObject
import org.jetbrains.anko.alert
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.windowManager
import java.util.UUID

/**
 * The constructor context is kept in _context and used for resources, database access and the
 * window manager; the display size is measured once in init.
 */
class PropertyDirector(context: Context) {
    companion object {
        private var _instance: PropertyDirector? = null
        /**
         * The first call builds the instance with its context; every later call returns that same
         * instance and ignores its argument, so _context stays the first context passed.
         */
        fun getInstance(context: Context) : PropertyDirector {
            if (_instance == null) {
                _instance = PropertyDirector(context)
            }
            return _instance!!
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background; the
     * setters further down that use commit() write synchronously instead.
     */
    var closedCategoryIDs : String
        get() = sp.getString(Config.USER_DEFAULT_CLOSED_CATEGORY_ID,"").toString()
        set(newValue) = sp.edit().putString(Config.USER_DEFAULT_CLOSED_CATEGORY_ID, newValue).apply()

    var lastSelectedHusenListSegmentIndex : Int
        get() = sp.getInt(Config.USER_DEFAULT_LAST_SELECTED_SEGMENT_INDEX,0)
        set(newValue) = sp.edit().putInt(Config.USER_DEFAULT_LAST_SELECTED_SEGMENT_INDEX, newValue).apply()

    var displayedHelpAlert : Boolean
        get() = sp.getBoolean(Config.USER_DEFAULT_DISPLAYED_HELP_ALERT, false)
        set(newValue) = sp.edit().putBoolean(Config.USER_DEFAULT_DISPLAYED_HELP_ALERT, newValue).apply()

    var isCountForTwitter : Boolean
        get() = sp.getBoolean(Config.USER_DEFAULT_COUNT_FOR_TWITTER, false)
        set(newValue) = sp.edit().putBoolean(Config.USER_DEFAULT_COUNT_FOR_TWITTER, newValue).apply()

    var deleteAlert: Boolean
        get() = sp.getBoolean(Config.USER_DEFAULT_DELETE_ALERT, true)
        set(newValue) = sp.edit().putBoolean(Config.USER_DEFAULT_DELETE_ALERT, newValue).apply()

    var tapPaging: Boolean
        get() = sp.getBoolean(Config.USER_DEFAULT_TAP_PAGING, true)
        set(newValue) = sp.edit().putBoolean(Config.USER_DEFAULT_TAP_PAGING, newValue).apply()

    var dispNews: Boolean
        get() = sp.getBoolean(Config.USER_DEFAULT_DISP_NEWS, true)
        set(newValue) = sp.edit().putBoolean(Config.USER_DEFAULT_DISP_NEWS, newValue).apply()

    var shownReleaseInfoVersion: String
        get() = sp.getString(Config.USER_DEFAULT_SHOWN_RELEASE_INFO_VERSION, "").toString()
        set(newValue) = sp.edit().putString(Config.USER_DEFAULT_SHOWN_RELEASE_INFO_VERSION, newValue).apply()

    /**
     * Read and written through a pair of functions rather than a property; false until set.
     */
    fun isShownWidthChangeGuide(): Boolean
        = sp.getBoolean(Config.USER_DEFAULT_IS_SHOWN_WIDTH_GUIDE, false)
    fun setShownWidthChangeGuide(newValue: Boolean)
        = sp.edit().putBoolean(Config.USER_DEFAULT_IS_SHOWN_WIDTH_GUIDE, newValue).apply()

    var noteListTabIndex: Int
        get() = sp.getInt(Config.USER_DEFAULT_NOTELIST_TAB_INDEX, 0)
        set(newValue) = sp.edit().putInt(Config.USER_DEFAULT_NOTELIST_TAB_INDEX, newValue).apply()

    /**
     * Unlike the stored settings above, this flag lives only in memory and is false again after
     * each process start.
     */
    var displayedSecretNote: Boolean = false

    /**
     * The first read with no stored value creates a random UUID and saves it, so later reads
     * return the same one.
     */
    var uuid: String
        get() {
            var uuid = sp.getString(Config.SHARED_PREFERS_UUID, "").toString()

            if (uuid == "") {
                uuid = UUID.randomUUID().toString()
                sp.edit().putString(Config.SHARED_PREFERS_UUID, uuid).apply()
            }

            // Runs on every read, so each access rewrites the uuid column; single quotes are
            // doubled to keep the SQL literal intact, e.g. a'b becomes 'a''b'.
            SQLiteManager(_context).update("UPDATE MST_DB_STATUS SET uuid='" + uuid.replace("'", "''") + "';")

            return uuid
        }
        set(newValue) {
            SQLiteManager(_context).update("UPDATE MST_DB_STATUS SET uuid='" + newValue.replace("'", "''") + "';")
            sp.edit().putString(Config.SHARED_PREFERS_UUID, newValue).apply()
        }

    /**
     * Empty until a nickname is set; like uuid, every read also writes the value into
     * MST_DB_STATUS.
     */
    var nickname: String
        get() {
            val nickname = sp.getString(Config.SHARED_PREFERS_NICKNAME, "").toString()
            SQLiteManager(_context).update("UPDATE MST_DB_STATUS SET nickname='" + nickname.replace("'", "''") + "';")
            return nickname
        }
        set(newValue) {
            SQLiteManager(_context).update("UPDATE MST_DB_STATUS SET nickname='" + newValue.replace("'", "''") + "';")
            sp.edit().putString(Config.SHARED_PREFERS_NICKNAME, newValue).apply()
        }

    /**
     * -1 marks no stored value; the first read takes the HUSEN_WIDTH dimension in pixels and
     * stores it through the setter, so later reads ignore the resource.
     */
    var initHusenWidth: Int
        get() {
            var width = sp.getInt(Config.USER_DEFAULT_INIT_HUSEN_WIDTH, -1)
            if (width == -1) {
                width = _context.resources.getDimensionPixelSize(R.dimen.HUSEN_WIDTH)
                initHusenWidth = width
            }
            return width
        }
        set(newValue) {
            sp.edit().putInt(Config.USER_DEFAULT_INIT_HUSEN_WIDTH, newValue).apply()
        }

    var defaultTextSize: Int
        get() {
            var size = sp.getInt(Config.USER_DEFAULT_DEFAULT_TEXT_SIZE, -1)
            if (size == -1) {
                // Stored in dp, converted from the pixel size of DEFAULT_TEXT_SIZE, whereas
                // initHusenWidth is stored in pixels.
                size = CommonUtil.px2dp(_context, _context.resources.getDimensionPixelSize(R.dimen.DEFAULT_TEXT_SIZE))
                defaultTextSize = size
            }
            return size
        }
        set(newValue) {
            sp.edit().putInt(Config.USER_DEFAULT_DEFAULT_TEXT_SIZE, newValue).apply()
        }

    var defaultTextColor : Int
        get() {
            var color = sp.getInt(Config.USER_DEFAULT_DEFAULT_TEXT_COLOR,-1)
            if (color == -1) {
                // Same -1 rule: the resource colour is stored on the first read and returned from
                // then on.
                color = ContextCompat.getColor(_context, R.color.defaultTextColor)
                defaultTextColor = color
            }
            return color
        }
        set(newValue) {
            sp.edit().putInt(Config.USER_DEFAULT_DEFAULT_TEXT_COLOR, newValue).apply()
        }

    /**
     * Returns -1 while nothing is stored; unlike the getters above, it writes no default.
     */
    var maxAlarmManagerRequestCode: Int
        get() {
            return sp.getInt(Config.SHARED_PREFERS_REQUEST_CODE, -1)
        }
        set(newValue) {
            sp.edit().putInt(Config.SHARED_PREFERS_REQUEST_CODE, newValue).apply()
        }

    /**
     * The stored number is the rawValue of a DISP_DATE_TYPE entry, 0 by default, i.e. NONE.
     */
    var dispDateType: Int
        get() = sp.getInt(Config.USER_DEFAULT_DISP_DATE_TYPE, 0)
        set(newValue) {
            sp.edit().putInt(Config.USER_DEFAULT_DISP_DATE_TYPE, newValue).commit()
        }

    /**
     * These flags and fields below are kept only in memory and start from their initial values in
     * each process.
     */
    var needDisplayingPasscodeViewAtFirst = false

    var displayingPasscodeActivity = false

    var displayingNoteActivity = false

    var forLockScreen = false

    var husenLock = false

    /**
     * One flag per page index, 0 until Config.MAX_PAGE2; a page outside that range throws
     * ArrayIndexOutOfBoundsException in the accessors below.
     */
    var isLoaded: Array<Boolean> = Array(Config.MAX_PAGE2, { i -> false })

    var currentNoteName: String = ""

    var isLocked = true

    var currentState: Config.HusenState = Config.HusenState.STATE_NORMAL

    var copiedHusenSerials: ArrayList<Int> = ArrayList<Int>()


    var _context: Context

    /**
     * The default SharedPreferences of the first context passed in; all stored properties use this
     * one instance.
     */
    var sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var screenSize: Point = Point(0, 0)

    init {
        _context = context
        // getRealSize gives the full display size, including system bar areas, and is taken only
        // once, so a later rotation leaves screenSize unchanged.
        _context.windowManager.defaultDisplay.getRealSize(screenSize)
    }

    /**
     * Screen height minus MENU_HEIGHT in pixels, e.g. 1920 - 150 = 1770.
     */
    fun getBgHeight(): Int {
        val menuSize = _context.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT)
        return getScreenHeight() - menuSize
    }

    /**
     * Asks the database each time, so the value is never cached here.
     */
    val maxPage: Int get() {
        var dbData = SQLiteManager(_context)
        return dbData.getMaxPage()
    }

    val screenWidth: Int get() {
        return screenSize.x
    }

    fun getScreenHeight(): Int {
        return screenSize.y
    }

    /**
     * How many list cells of HUSEN_LIST_SHADOW_WIDTH fit beside the note button, by integer
     * division: (1080 - 120) / 240 = 4.
     */
    val husenNum: Int get() {

        val husenW = _context.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)
        val husenH = _context.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_HEIGHT)
        val menuW = _context.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH)

        return (screenWidth - menuW) / husenW
    }

    /**
     * The getter returns the whole stored text; empty when nothing has been reported.
     */
    var reportedImageName : String get() {
        return sp.getString(Config.USER_DEFAULT_REPORTED_IMAGENAME,"").toString()
    }

    set(reportedImageName : String) {
        // The setter appends rather than replaces: setting "a.png" then "b.png" stores
        // "a.pngb.png", with no separator.
        var name = sp.getString(Config.USER_DEFAULT_REPORTED_IMAGENAME,"")
        sp.edit().putString(Config.USER_DEFAULT_REPORTED_IMAGENAME,name+reportedImageName).commit()
    }

    /**
     * 0 means unset; the first read stores 1 and then reads back the stored value, so it returns
     * 1.
     */
    var noteId: Int get() {
        var noteId = sp.getInt(Config.USER_DEFAULT_NOTE, 0)
        if (noteId == 0) {
            sp.edit()
                    .putInt(Config.USER_DEFAULT_NOTE, 1)
                    .commit()
        }
        return sp.getInt(Config.USER_DEFAULT_NOTE, 0)
    }


    set(noteId: Int) {
        sp.edit()
                .putInt(Config.USER_DEFAULT_NOTE, noteId)
                .commit()
    }

    var noteBgNo: Int get() {
        // When the value is 0 this writes 0 again, which only makes the key present; the getter
        // returns 0 either way.
        var bgNo = sp.getInt(Config.USER_DEFAULT_BG_NO, 0)
        if (bgNo == 0) {
            sp.edit()
                    .putInt(Config.USER_DEFAULT_BG_NO, 0)
                    .commit()
        }
        return sp.getInt(Config.USER_DEFAULT_BG_NO, 0)
    }


    set(bgNo: Int) {
        sp.edit()
                .putInt(Config.USER_DEFAULT_BG_NO, bgNo)
                .commit()
    }

    /**
     * With no stored type the first read saves "image" and returns it.
     */
    var noteBgType: String get() {
        var bgType = sp.getString(Config.USER_DEFAULT_BG_TYPE, null)
        if (bgType == null) {
            sp.edit()
                    .putString(Config.USER_DEFAULT_BG_TYPE, "image")
                    .commit()
        }
        return sp.getString(Config.USER_DEFAULT_BG_TYPE, null).toString()
    }


    set(bgType: String) {
        sp.edit()
                .putString(Config.USER_DEFAULT_BG_TYPE, bgType)
                .commit()
    }

    var noteBgFix: Int get() {
        // Same pattern as noteBgNo: a 0 value is written back unchanged and returned.
        var bgFix = sp.getInt(Config.USER_DEFAULT_BG_FIX, 0)
        if (bgFix == 0) {
            sp.edit()
                    .putInt(Config.USER_DEFAULT_BG_FIX, 0)
                    .commit()
        }
        return sp.getInt(Config.USER_DEFAULT_BG_FIX, 0)
    }


    set(noteBgFix: Int) {
        sp.edit()
                .putInt(Config.USER_DEFAULT_BG_FIX, noteBgFix)
                .commit()
    }

    var lastPage: Int get() {
        // Also writes 0 back when 0, so the first page is 0 unless set otherwise.
        val last_page = sp.getInt(Config.USER_DEFAULT_LASTPAGE, 0)
        if (last_page == 0) {
            sp.edit()
                    .putInt(Config.USER_DEFAULT_LASTPAGE, last_page)
                    .commit()
        }
        return sp.getInt(Config.USER_DEFAULT_LASTPAGE, 0)
    }


    set(lastPage: Int) {
        sp.edit()
                .putInt(Config.USER_DEFAULT_LASTPAGE, lastPage)
                .commit()
    }


    /**
     * Stored in dp but returned in pixels through dp2px, so the setter expects a dp value while
     * the getter yields pixels.
     */
    var maxHusenHeight: Int get() {
        var h = sp.getInt(Config.USER_DEFAULT_MAX_HUSEN_HEIGHT, 0)
        if (h == 0) {
            var baseHeight: Int = _context.resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
            // The default is four times the HUSEN_HEIGHT pixel size, e.g. 150 px gives 600 px,
            // converted to dp before storing.
            var dHeight: Int = CommonUtil.px2dp(_context, baseHeight * 4)
            sp.edit()
                    .putInt(Config.USER_DEFAULT_MAX_HUSEN_HEIGHT, dHeight)
                    .commit()
        }
        return CommonUtil.dp2px(_context, sp.getInt(Config.USER_DEFAULT_MAX_HUSEN_HEIGHT, 0))
    }


    set(maxHusenHeight: Int) {
        sp.edit()
                .putInt(Config.USER_DEFAULT_MAX_HUSEN_HEIGHT, maxHusenHeight)
                .commit()
    }


    /**
     * Fixed 50 dp converted to pixels on each access.
     */
    val AD_HEIGHT: Int get() {
        return CommonUtil.dp2px(_context, 50)
    }

    /**
     * True when the database holds a non-empty passcode.
     */
    val existPassword: Boolean get() {
        val dbData = SQLiteManager(_context)

        return dbData.getPasscode() != ""
    }

    val isLangJapanese: Boolean get() {
        // Compares a localised string with its Japanese text, so it is true only while Japanese
        // resources are in use.
        return _context.getString(R.string.alarm_date) == "日付"
    }

    fun followWithTargetUserId(targetUserId: Int, followBtn: Button, progressBar: ProgressBar) {
        // The button stays disabled until the request finishes, blocking repeat taps.
        followBtn.isEnabled = false
        // With no nickname the button is re-enabled and a synchronous local broadcast asks another
        // component to collect one; no request is sent.
        if (PropertyDirector.getInstance(_context).nickname == "") {
            followBtn.isEnabled = true
            val intent : Intent = Intent()
            intent.action = Config.IntentKey.REGISTORY_NICKNAME_FOR_FOLLOW.name
            LocalBroadcastManager.getInstance(_context).sendBroadcastSync(intent)
            return
        }
        progressBar.visibility = View.VISIBLE
        val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
        val requestAdapter = moshi.adapter(RequestDTO::class.java)

        val headers = hashMapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Basic ${Config.BASIC_IDPASS}"
        )
        val methodName : String
        // The request method comes from the local follow table: not followed yet sends follow,
        // otherwise unfollow.
        if (!SQLiteManager(_context).isFollowed(targetUserId)) {
            methodName = "follow"
        } else {
            methodName = "unfollow"
        }

        // Reading uuid here also writes it to MST_DB_STATUS before the request is built.
        val params = hashMapOf(
                "uuid" to uuid,
                "followedUserId" to targetUserId
        )
        val requestDTO = RequestDTO(method = methodName,
                params = params)
        // The body is the Moshi JSON of RequestDTO with method and params, sent with JSON content
        // type and Basic authorization.
        Fuel.post("https://memo-service.example/ws/index.php")
                .header(headers)
                .body(requestAdapter.toJson(requestDTO))
                .responseString { request, response, result ->
                    val (data, _) = result
                    when (result) {
                        is Result.Success -> {
                            // An HTTP success can still carry an error; its error field is read as
                            // a string and parsed again as JSON to get message.
                            val jsonObj = JSONObject(data)
                            if (jsonObj.has("error")) {
                                val err_obj = jsonObj.getString("error")
                                val err_msg = JSONObject(err_obj).getString("message")
                                _context.runOnUiThread {
                                    // The server reports the follow state already holds, so the
                                    // local table and button are set to match it rather than shown
                                    // as a failure.
                                    if (err_msg == "already follow") {
                                        SQLiteManager(_context).followAt(targetUserId)
                                        Toast.makeText(_context, R.string.imageShareFollowed, Toast.LENGTH_LONG).show()
                                        followBtn.text = _context.getString(R.string.imagesharefollowingBtn)
                                        followBtn.setTextColor(_context.getColor(R.color.white))
                                        followBtn.isSelected = true
                                    } else if (err_msg == "already unfollow") {
                                        SQLiteManager(_context).unfollowAt(targetUserId)
                                        Toast.makeText(_context, R.string.imageShareUnFollowed, Toast.LENGTH_LONG).show()
                                        followBtn.text = _context.getString(R.string.imagesharefollowBtn)
                                        followBtn.setTextColor(_context.getColor(R.color.linkColor))
                                        followBtn.isSelected = false
                                    } else {
                                        val errMsg : String
                                        if (methodName == "follow") {
                                            errMsg = _context.getString(R.string.imageShareFollowErrMsg)
                                        } else {
                                            errMsg = _context.getString(R.string.imageShareunFollowErrMsg)
                                        }
                                        _context.alert(errMsg) {
                                            positiveButton(android.R.string.ok) {  }
                                        }.show()
                                    }
                                }
                            } else {
                                _context.runOnUiThread {
                                    // On success the toggle follows the button's current text, not
                                    // methodName, so the button label decides the new state.
                                    if (followBtn.text == _context.getString(R.string.imagesharefollowBtn)) {
                                        SQLiteManager(_context).followAt(targetUserId)
                                        Toast.makeText(_context, R.string.imageShareFollowed, Toast.LENGTH_LONG).show()
                                        followBtn.text = _context.getString(R.string.imagesharefollowingBtn)
                                        followBtn.setTextColor(_context.getColor(R.color.white))
                                        followBtn.isSelected = true
                                    } else {
                                        SQLiteManager(_context).unfollowAt(targetUserId)
                                        Toast.makeText(_context, R.string.imageShareUnFollowed, Toast.LENGTH_LONG).show()
                                        followBtn.text = _context.getString(R.string.imagesharefollowBtn)
                                        followBtn.setTextColor(_context.getColor(R.color.linkColor))
                                        followBtn.isSelected = false
                                    }
                                    // Only this branch broadcasts RESET_FOLLOW_CACHE; the error
                                    // paths do not.
                                    val intent : Intent = Intent()
                                    intent.action = Config.IntentKey.RESET_FOLLOW_CACHE.name
                                    LocalBroadcastManager.getInstance(_context).sendBroadcastSync(intent)
                                }
                            }

                        }
                        is Result.Failure -> {
                            // Network or HTTP failures only show the alert; local follow state
                            // stays as it was.
                            _context.runOnUiThread {
                                val errMsg : String
                                if (methodName == "follow") {
                                    errMsg = _context.getString(R.string.imageShareFollowErrMsg)
                                } else {
                                    errMsg = _context.getString(R.string.imageShareunFollowErrMsg)
                                }
                                _context.alert(errMsg) {
                                    positiveButton(android.R.string.ok) {  }
                                }.show()
                            }
                        }
                    }

                    // Runs after every outcome, including alerts, to hide the progress bar and
                    // re-enable the button; UI work goes through runOnUiThread whichever thread
                    // delivers the callback.
                    _context.runOnUiThread {
                        progressBar.visibility = View.INVISIBLE
                        followBtn.isEnabled = true

                    }
                }

    }

    fun unloadedAtPage(page: Int) {
        isLoaded[page] = false
    }

    fun loadedAtPage(page: Int) {
        isLoaded[page] = true
    }

    fun unloadedAllPage() {
        // Replaces the array with a fresh all-false one of the same size, so a reference held
        // elsewhere keeps the old flags.
        isLoaded = Array(Config.MAX_PAGE2,{i -> false})
    }

    fun isLoadedAtPage(page: Int) : Boolean {
        return isLoaded[page]
    }

    fun categoryNameFromCategoryId(categoryId : Int) : String {
        // Collects every category whose rawValue equals categoryId; only the first match is used.
        var categories = Config.HUSEN_IMAGE_CATEGORY.values().map { category -> category }.filter { category -> categoryId == category.rawValue }
        if (categories.size > 0) {
            // The all-categories entry and an unknown id both get the generic category label.
            if (categories.first() == Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll) {
                return _context.getString(R.string.imageshareCategory)
            }
            // Otherwise the entry's toString() text is used as a string resource name; if no such
            // resource exists, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            val sourceName = categories.first().toString()
            val stringId = _context.resources.getIdentifier(sourceName, "string",
                    _context.packageName)
            return _context.getString(stringId)
        } else {
            return _context.getString(R.string.imageshareCategory)
        }
    }

    /**
     * Raw values match what dispDateType stores.
     */
    enum class DISP_DATE_TYPE(val rawValue: Int) {
        NONE(0),
        NEWDATE(1),
        UPDATE(2);

        companion object {
            /**
             * Throws NoSuchElementException for a value with no entry, e.g. 3.
             */
            fun fromInt(value: Int) = PropertyDirector.DISP_DATE_TYPE.values().first { it.rawValue == value }
        }
    }

}
