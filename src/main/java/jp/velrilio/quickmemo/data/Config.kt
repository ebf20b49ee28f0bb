/*
 * Holds the app's shared constants. Nested enums cover note kinds, intent keys, repeat and weekday
 * flags, sticky-note states, image categories and SQL statement kinds, and a companion object
 * holds server paths, name strings, a colour table and preference key names. Nothing here acts
 * beyond storing values; the companion's values are created once, on its first use, in declaration
 * order and then its init block. Enums with rawValue carry a number that can differ from their
 * ordinal: for example, imageshareCategoryPattern has ordinal 2 but rawValue 3.
 */
package jp.velrilio.quickmemo.data

import android.util.Base64

class Config {
    /**
     * Ordinals are Note 0, Favorite 1 and Key 2, so inserting a constant shifts the ordinals after
     * it.
     */
    enum class NoteType {
        Note,      // ふせん
        Favorite,  // お気に入り Bookmark
        Key        // カテゴリー

    }
    /**
     * Names used as keys for values passed between screens. Each constant's name and ordinal
     * follow its spelling and position here, so renaming or reordering changes any key derived
     * from them.
     */
    enum class IntentKey {

        NOTE_LIST_PARAM, // NoteListActivityを開くときのパラメータ

        NOTE_SELECT_MODE,//　キャンバスビューで、付箋の消去、カテゴリへ登録などの変更操作が可能な設定
        TITLE,           // NoteListActivityに表示するタイトル
        MOVE_TYPE,       // 付箋の移動 0:開く 1：移動　 3:ごみ箱へ移動
        SERIAL,
        NOTE_ID,         // 画面に表示するカテゴリID
        NOTE_NAME,
        ALARM_TIME,
        REPEAT_TYPE,
        ALARM_NAME,
        UPDATE_PAGE,

        LOAD_NOTE,// メイン以外のActivityで閉じた時に、そのActivityに保持している処理結果を次のActivityに渡さず、
        // MainActivityにロードさせる
        OPEN_TRASH_CAN,
        CLOSE_TRASH_CAN,

        SHOW_CANVASVIEWMENU,

        SHOW_CONTEXTMENU,
        SHOW_PICTURE_CONTEXT_MENU,
        DISP_SETTING,
        DISP_BGSELECT,
        DISP_INFO,
        DISP_HUSENSELECT,
        DISP_HELP,
        DISP_INQUIRY,
        RESTORE,
        BACKUP,
        DISP_EXPORT,
        PLS_DELETE,
        CHANGE_HUSEN_LIST,
        CHANGE_BG,
        UPDATE_DISP_DATE_TYPE,
        PHOTO_ID,
        IMAGE,
        URL,
        X,
        Y,
        START_MOVING_PHOTO,
        END_MOVING_PHOTO,
        PASSCODE_TYPE,
        DISP_SET_PASSWORD,
        CLOSE_NOTE,
        ACTION_SUBSCRIBED,
        WEB_URL,

        COMPLETED_CHANGING_INIT_HUSEN_WIDTH,
        COMPLETED_CHANGING_MAX_HUSEN_HEIGHT,
        RECOVER_FROM_GOMIBAKO,
        RESET_FOLLOW_CACHE,
        REGISTORY_NICKNAME_FOR_FOLLOW
    }

    /**
     * ALARM's ordinal is 0, so the code 10000 is only available through rawValue.
     */
    enum class REQUEST_CODE (val rawValue: Int) {
        ALARM(10000)
    }
    /**
     * Repeat kinds as bit values. DAILY 1, WEEKLY 2 and MONTHLY 4 each use their own bit, and NON
     * is 0 with no bit set. DAY_OF_THE_WEEK is 128, one bit above the seven weekday bits of
     * DayOfTheWeek, so it can be OR-ed with a day mask without overlap: for example, 128 or Monday
     * 32 gives 160.
     */
    enum class REPEAT_TYPE (val rawValue: Int) {
        NON(0),
        DAILY(1),
        WEEKLY(2),
        MONTHLY(4),
        DAY_OF_THE_WEEK(128)
    }
    /**
     * Each day is one bit of a seven-bit mask parsed from binary text, with Sunday highest: Sunday
     * is 64, Monday 32, and so on down to Saturday 1. Everyday sets all seven bits, giving 127,
     * and a set of days is their OR, e.g. Monday plus Friday gives 32 + 2 = 34.
     */
    enum class DayOfTheWeek(val rawValue: Int) {
        Sunday(Integer.parseInt("1000000", 2)),
        Monday(Integer.parseInt("0100000", 2)),
        Tuesday(Integer.parseInt("0010000", 2)),
        Wednesday(Integer.parseInt("0001000", 2)),
        Thursday(Integer.parseInt("0000100", 2)),
        Friday(Integer.parseInt("0000010", 2)),
        Saturday(Integer.parseInt("0000001", 2)),
        Everyday(Integer.parseInt("1111111", 2))
    }

    enum class HusenState {
        STATE_NORMAL, // 通常
        STATE_EDIT_MENU, // 付箋編集中(矢印を表示)
        STATE_EDIT_TEXT, // 付箋文字編集中
        STATE_DELETING, // 付箋削除中
        STATE_DRAGGING_HUSEN; // ドラッグで付箋のページ移動中
    }

    /**
     * const vals are compile-time constants copied into each caller, while the plain vals and vars
     * live in the companion instance and are set when it first loads.
     */
    companion object {
        /**
         * MIME type for ZIP archives.
         */
        const val kContentType = "application/zip"
        const val kZipPassword = "ZIP_PASSWORD_PLACEHOLDER"
        const val RPC_SERVER = "https://rpc-server.example/quickmemo/ws/index.php"
        const val IMAGE_SERVER = "https://app-server.example/quickmemo/ws/image/canvas/husen/img/"
        /**
         * Relative form of the path that ends IMAGE_SERVER; MY_USERIMG_FOLDER appends "user" to
         * it.
         */
        const val USERIMG_FOLDER = "/image/canvas/husen/img/"
        const val BIG_PAGE_UNIT = 10

        const val LOAD_NUM = 30

        const val USERPHOTO_FOLDER = "/image/canvas/photo/"
        const val USERBGIMG_FOLDER = "/photo/"
        /**
         * Starts at -1 and, unlike the other vars here, has a public setter, so any code may
         * overwrite it.
         */
        var BG_HEIGHT = -1
        /**
         * Evaluates to "/image/canvas/husen/img/user"; the private setter lets only code inside
         * Config change it.
         */
        var MY_USERIMG_FOLDER = USERIMG_FOLDER + "user"
            private set
        /**
         * Name strings, each equal to its own identifier, so places that compare the text rather
         * than the constant still agree.
         */
        const val EDIT_HUSEN = "EDIT_HUSEN"
        const val START_MOVING_HUSEN = "START_MOVING_HUSEN"
        const val END_DRAG = "END_DRAG"
        const val END_EDIT_HUSEN = "END_EDIT_HUSEN"
        const val ADD_NEW_HUSEN = "ADD_NEW_HUSEN"
        const val FINISHED_CHANGE_FONT_COLOR = "FINISHED_CHANGE_FONT_COLOR"
        const val FINISHED_CHANGE_HUSEN_COLOR = "FINISHED_CHANGE_HUSEN_COLOR"

        const val UPDATE_PAGE_CONTROL_DISPLAY = "UPDATE_PAGE_CONTROL_DISPLAY"


        const val LONG_PRESS_TIME = 400L
        const val MAX_PAGE2 = 200
        const val FRICK_HUSEN_BOUNDARY = 200
        const val PRODUCTID = "jp.velrilio.quickmemo.subscribe"
        const val SUPPORT_MAIL = "quickmemo@app-server.example"

        // 付箋の色 (ARGB)
        val husenColors = longArrayOf(
            0xFFDE3C3C,
            0xFFDE6C3C,
            0xFFDE9D3C,
            0xFFDECE3C,
            0xFFBDDE3C,
            0xFF8DDE3C,
            0xFF5CDE3C,
            0xFF3CDE4C,
            0xFF3CDE7D,
            0xFF3CDEAD,
            0xFF3CDEDE,
            0xFF3CADDE,
            0xFF3C7DDE,
            0xFF3C4CDE,
            0xFF5C3CDE,
            0xFF8D3CDE,
            0xFFBD3CDE,
            0xFFDE3CCE,
            0xFFDE3C9D,
            0xFFDE3C6C,
            0xFF000000,
            0xFF404040,
            0xFF808080,
            0xFFBFBFBF,
            0xFFFFFFFF
        )

        /**
         * Same values in the same order as HUSEN_IMAGE_CATEGORY's rawValue, except that Art 1 and
         * All -1 are absent.
         */
        val CATEGORY_ID =
            listOf(
                0,// nature
                3,// pattern
                4,// Animal
                5,// Anime
                6,// food
                7,// landscape
                8,// Character
                9,// sports
                10,// Building
                99999// that other
            )

        /**
         * Base64 of "user:password" in the form used for HTTP Basic authentication. Base64.NO_WRAP
         * leaves out the line break, so this string has no trailing "\n".
         */
        val BASIC_IDPASS = android.util.Base64.encodeToString(
            "BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )

        /**
         * Starts at 4; like the key names below, it is a var whose private setter confines writes
         * to Config.
         */
        var SCROLL_VIEW_OFFSET_NUM = 4
            private set
        /**
         * Key name strings, each the same text as its property name; the private setter limits
         * writes to Config.
         */
        var SHARED_PREFERS_NICKNAME = "SHARED_PREFERS_NICKNAME"
            private set
        var SHARED_PREFERS_REQUEST_CODE = "SHARED_PREFERS_REQUEST_CODE"
            private set
        var SHARED_PREFERS_UUID = "SHARED_PREFERS_UUID"
            private set
        var USER_DEFAULT_BG_FIX = "USER_DEFAULT_BG_FIX"
            private set
        var USER_DEFAULT_BG_NO = "USER_DEFAULT_BG_NO"
            private set
        var USER_DEFAULT_BG_TYPE = "USER_DEFAULT_BG_TYPE"
            private set
        var USER_DEFAULT_CLOSED_CATEGORY_ID = "USER_DEFAULT_CLOSED_CATEGORY_ID"
            private set
        var USER_DEFAULT_COUNT_FOR_TWITTER = "USER_DEFAULT_COUNT_FOR_TWITTER"
            private set
        var USER_DEFAULT_DEFAULT_TEXT_COLOR = "USER_DEFAULT_DEFAULT_TEXT_COLOR"
            private set
        var USER_DEFAULT_DEFAULT_TEXT_SIZE = "USER_DEFAULT_DEFAULT_TEXT_SIZE"
            private set
        var USER_DEFAULT_DELETE_ALERT = "USER_DEFAULT_DELETE_ALERT"
            private set
        var USER_DEFAULT_DISPLAYED_HELP_ALERT = "USER_DEFAULT_DISPLAYED_HELP_ALERT"
            private set
        var USER_DEFAULT_DISP_DATE_TYPE = "USER_DEFAULT_DISP_DATE_TYPE"
            private set
        var USER_DEFAULT_DISP_NEWS = "USER_DEFAULT_DISP_NEWS"
            private set
        var USER_DEFAULT_INIT_HUSEN_WIDTH = "USER_DEFAULT_INIT_HUSEN_WIDTH"
            private set
        var USER_DEFAULT_IS_SHOWN_WIDTH_GUIDE = "USER_DEFAULT_IS_SHOWN_WIDTH_GUIDE"
            private set
        var USER_DEFAULT_LASTPAGE = "USER_DEFAULT_LASTPAGE"
            private set
        var USER_DEFAULT_LAST_SELECTED_SEGMENT_INDEX = "USER_DEFAULT_LAST_SELECTED_SEGMENT_INDEX"
            private set
        var USER_DEFAULT_MAX_HUSEN_HEIGHT = "USER_DEFAULT_MAX_HUSEN_HEIGHT"
            private set
        var USER_DEFAULT_NOTE = "USER_DEFAULT_NOTE"
            private set
        var USER_DEFAULT_NOTELIST_TAB_INDEX = "USER_DEFAULT_NOTELIST_TAB_INDEX"
            private set
        var USER_DEFAULT_REPORTED_IMAGENAME = "USER_DEFAULT_REPORTED_IMAGENAME"
            private set
        var USER_DEFAULT_SHOWN_RELEASE_INFO_VERSION =
            "USER_DEFAULT_SHOWN_RELEASE_INFO_VERSION"
            private set
        var USER_DEFAULT_TAP_PAGING = "USER_DEFAULT_TAP_PAGING"
            private set


        /**
         * Runs after the property initializers above when the companion first loads, and gives
         * each listed property the same text or number its declaration already set, so callers see
         * unchanged values.
         */
        init {

            SCROLL_VIEW_OFFSET_NUM = 4
            BG_HEIGHT = -1
            MY_USERIMG_FOLDER = USERIMG_FOLDER + "user"
            SHARED_PREFERS_NICKNAME = "SHARED_PREFERS_NICKNAME"
            USER_DEFAULT_REPORTED_IMAGENAME = "USER_DEFAULT_REPORTED_IMAGENAME"
            USER_DEFAULT_NOTE = "USER_DEFAULT_NOTE"
            USER_DEFAULT_BG_NO = "USER_DEFAULT_BG_NO"
            USER_DEFAULT_BG_TYPE = "USER_DEFAULT_BG_TYPE"
            USER_DEFAULT_BG_FIX = "USER_DEFAULT_BG_FIX"
            USER_DEFAULT_LASTPAGE = "USER_DEFAULT_LASTPAGE"
            USER_DEFAULT_DISP_DATE_TYPE = "USER_DEFAULT_DISP_DATE_TYPE"
            USER_DEFAULT_MAX_HUSEN_HEIGHT = "USER_DEFAULT_MAX_HUSEN_HEIGHT"
            SHARED_PREFERS_REQUEST_CODE = "SHARED_PREFERS_REQUEST_CODE"
            USER_DEFAULT_DISPLAYED_HELP_ALERT = "USER_DEFAULT_DISPLAYED_HELP_ALERT"
            USER_DEFAULT_IS_SHOWN_WIDTH_GUIDE = "USER_DEFAULT_IS_SHOWN_WIDTH_GUIDE"
            USER_DEFAULT_INIT_HUSEN_WIDTH = "USER_DEFAULT_INIT_HUSEN_WIDTH"
            USER_DEFAULT_DEFAULT_TEXT_SIZE = "USER_DEFAULT_DEFAULT_TEXT_SIZE"
            USER_DEFAULT_DEFAULT_TEXT_COLOR = "USER_DEFAULT_DEFAULT_TEXT_COLOR"
            USER_DEFAULT_NOTELIST_TAB_INDEX = "USER_DEFAULT_NOTELIST_TAB_INDEX"
            USER_DEFAULT_SHOWN_RELEASE_INFO_VERSION =
                "USER_DEFAULT_SHOWN_RELEASE_INFO_VERSION"
            USER_DEFAULT_DISP_NEWS = "USER_DEFAULT_DISP_NEWS"
            USER_DEFAULT_COUNT_FOR_TWITTER = "USER_DEFAULT_COUNT_FOR_TWITTER"
            USER_DEFAULT_DELETE_ALERT = "USER_DEFAULT_DELETE_ALERT"
            USER_DEFAULT_TAP_PAGING = "USER_DEFAULT_TAP_PAGING"
            SHARED_PREFERS_UUID = "SHARED_PREFERS_UUID"
            SHARED_PREFERS_NICKNAME = "SHARED_PREFERS_NICKNAME"
            USER_DEFAULT_LAST_SELECTED_SEGMENT_INDEX = "USER_DEFAULT_LAST_SELECTED_SEGMENT_INDEX"
            USER_DEFAULT_CLOSED_CATEGORY_ID = "USER_DEFAULT_CLOSED_CATEGORY_ID"
        }
    }

    /**
     * Image categories keyed by rawValue. Others uses 99999 and All uses -1, both outside the 0 to
     * 10 run of the specific categories, and no category uses 2.
     */
    enum class HUSEN_IMAGE_CATEGORY(val rawValue: Int) {
        imageshareCategoryNature(0),
        imageshareCategoryArt(1),
        imageshareCategoryPattern(3),
        imageshareCategoryAnimal(4),
        imageshareCategoryAnime(5),
        imageshareCategoryFood(6),
        imageshareCategoryLandscape(7),
        imageshareCategoryCharacter(8),
        imageshareCategorySports(9),
        imageshareCategoryBuilding(10),
        imageshareCategoryOthers(99999),
        imageshareCategoryAll(-1);
    }

    /**
     * Kinds of SQL statement, with OTHER for anything that is not an insert, update or delete.
     */
    enum class SQLTYPE {
        INSERT,
        UPDATE,
        DELETE,
        OTHER
    }

}
