/*
 * Holds the SQL statements used against the USER_HUSEN, USER_NOTE, USER_CATEGORY, USER_PHOTO,
 * USER_TIMER and related tables, as read-only strings on a companion object. The strings are
 * assigned in the companion's init block, which runs when the class is first used, so a field it
 * sets is ready before outside code reads it. Most fields are assigned twice in that block, and
 * the later assignment is the one that stands. Callers bind the positional ? placeholders in the
 * order they appear in each string. Several statements work as sequences that must run in a set
 * order, such as flagging a page before sliding later pages down, or deleting secret USER_HUSEN
 * rows before the secret notes they are found through.
 */
package jp.velrilio.quickmemo.data

/**
 * Has no instance state. Every statement lives on the companion, so callers read it as SQL.NAME
 * without creating an instance.
 */
class SQL {
    /**
     * Every statement is a property of this companion, so the whole set is built at once when the
     * companion is initialised.
     */
    companion object{
        /**
         * Each statement is a lateinit String with a private setter. Only code inside this
         * companion can assign it, and outside callers get read-only access. The init block
         * assigns these fields while the companion loads, so a field it sets is never seen in the
         * uninitialised state that lateinit would otherwise throw on.
         */
        lateinit var VACUUM:String
            private set
        lateinit var UPDATE_VERSION:String
            private set
        lateinit var ALTER_MST_DB_STATUS_v23_1:String
            private set
        lateinit var ALTER_MST_DB_STATUS_v23_2:String
            private set
        lateinit var ALTER_MST_DB_STATUS_v23_1_CHECK:String
            private set
        lateinit var UPDATE_USER_HUSEN_v24_1:String
            private set
        lateinit var UPDATE_USER_HUSEN_LOG_v24_2:String
            private set
        lateinit var UPDATE_USER_IMG_HUSEN_v24_3:String
            private set
        lateinit var UPDATE_USER_TIMER_v24_4:String
            private set
        lateinit var SELECT_MENU:String
            private set
        lateinit var SELECT_MST_DB_STATUS:String
            private set
        lateinit var SELECT_PASSWORD:String
            private set
        lateinit var UPDATE_PASSWORD:String
            private set
        lateinit var DELETE_CANVAS_MENU:String
            private set
        lateinit var INSERT_CANVAS_MENU:String
            private set
        lateinit var UPDATE_USER_IMG:String
            private set
        lateinit var SELECT_FOLLOW:String
            private set
        lateinit var INSERT_FOLLOW:String
            private set
        lateinit var DELETE_FOLLOW:String
            private set
        lateinit var DELETED_HUSEN_LIST_WITHOUT_KEYCODEHUSEN:String
            private set
        lateinit var DELETED_HUSEN_LIST:String
            private set
        lateinit var NOTE_ID_FROM_SERIAL:String
            private set
        lateinit var DELETE_HUSEN:String
            private set
        lateinit var GET_TIMER_COUNT:String
            private set
        lateinit var DELETE_GARBAGE_TIMERS:String
            private set
        lateinit var UPDATE_GOMIBAKO_HUSEN:String
            private set
        lateinit var UPDATE_GOMIBAKO_NOTE:String
            private set
        lateinit var UPDATE_GOMIBAKO_CATEGORY:String
            private set
        lateinit var GET_TIMER_COUNT_FROM_SERIAL:String
            private set
        lateinit var SELECT_HUSENLOG:String
            private set
        lateinit var DELETE_A_HUSENLOG:String
            private set
        lateinit var INSERT_HUSENLOG:String
            private set
        lateinit var HUSEN_LIST_BG:String
            private set
        lateinit var UPDATE_USER_HUSEN_LIST:String
            private set
        lateinit var INSERT_USER_HUSEN_LIST:String
            private set
        lateinit var MAX_PHOTO_ID:String
            private set
        lateinit var INSERT_PHOTO:String
            private set
        lateinit var PHOTO_BY_PHOTO_ID:String
            private set
        lateinit var PHOTO_WITH_ID:String
            private set
        lateinit var PHOTO_LIST:String
            private set
        lateinit var DELETE_PHOTO:String
            private set
        lateinit var UPDATE_PHOTO:String
            private set
        lateinit var INSERT_SLIDE_PHOTO:String
            private set
        lateinit var DELETE_PAGE_PHOTO:String
            private set
        lateinit var SLIDE_PHOTO:String
            private set
        lateinit var UPDATE_NOTE:String
            private set
        lateinit var SEARCH_HUSEN_LOCKED:String
            private set
        lateinit var SEARCH_HUSEN_UNLOCKED:String
            private set
        lateinit var SELECT_FIRST_NOTE_ID:String
            private set
        lateinit var HUSEN_NOTE:String
            private set
        lateinit var HUSEN_NOTE_LIMIT1:String
            private set
        lateinit var NOTE_LIST:String
            private set
        lateinit var FAVORITE_NOTE_LIST:String
            private set
        lateinit var SECRET_NOTE_LIST:String
            private set
        lateinit var MAX_NOTE_SORT:String
            private set
        lateinit var INSERT_NOTE:String
            private set
        lateinit var MAX_NOTE_ID:String
            private set
        lateinit var SHIFT_NOTE_SORT:String
            private set
        lateinit var SHIFT_CATEGORY_SORT:String
            private set
        lateinit var INSERT_CATEGORY:String
            private set
        lateinit var MAX_CATEGORY_ID:String
            private set
        lateinit var UPDATE_NOTE_NAME_AND_BADGE_COUNT:String
            private set
        lateinit var UPDATE_CATEGORY_NAME:String
            private set
        lateinit var NOTE_SORT:String
            private set
        lateinit var UPDATE_NOTE_ORDER:String
            private set
        lateinit var CATEGORY_SORT:String
            private set
        lateinit var UPDATE_CATEGORY_ORDER:String
            private set
        lateinit var NOTE_NUM:String
            private set
        lateinit var LOGICAL_DELETE_NOTE:String
            private set
        lateinit var GET_TIMER_COUNT_FROM_NOTE_ID:String
            private set
        lateinit var LOGICAL_DELETE_HUSEN_NOTE:String
            private set
        lateinit var CATEGORY_ID_FROM_NOTE_ID:String
            private set
        lateinit var GOMIBAKO_NOTE:String
            private set
        lateinit var DELETE_NOTE:String
            private set
        lateinit var DELETE_HUSEN_LIST:String
            private set
        lateinit var GOMIBAKO_CATEGORY:String
            private set
        lateinit var DELETED_CATEGORY_COUNT:String
            private set
        lateinit var DELETE_CATEGORY:String
            private set
        lateinit var IS_SECRET_CATEGORY:String
            private set
        lateinit var CATEGORY_NUM:String
            private set
        lateinit var CATEGORY_NUM_SECRET:String
            private set
        lateinit var LOGICAL_DELETE_CATEGORY:String
            private set
        lateinit var GET_TIMER_COUNT_FROM_CATEGORY_ID:String
            private set
        lateinit var LOGICAL_DELETE_HUSEN_WITH_CATEGORY_ID:String
            private set
        lateinit var LOGICAL_DELETE_NOTE_WITH_CATEGORY_ID:String
            private set
        lateinit var NOTE_ID_FROM_CATEGORY_ID:String
            private set
        lateinit var UPDATE_NOTE_FAVORITE:String
            private set
        lateinit var DELETE_SECRET_CATEGORY:String
            private set
        lateinit var DELETE_SECRET_HUSEN:String
            private set
        lateinit var SECRET_NOTE_ID:String
            private set
        lateinit var DELETE_SECRET_NOTE:String
            private set
        lateinit var INSERT_NEW_SECRET_CATEGORY:String
            private set
        lateinit var INSERT_NEW_SECRET_NOTE:String
            private set
        lateinit var NOTE_BY_NOTEID:String
            private set
        lateinit var DUPLICATE_NOTE:String
            private set
        lateinit var NOTE_BY_CATEGORYID:String
            private set
        lateinit var HUSEN:String
            private set
        lateinit var HUSENS_SORTED_BY_Y:String
            private set
        lateinit var UPDATE_NOTE_LAST_PAGE:String
            private set
        lateinit var HUSEN_LIST:String
            private set
        lateinit var UPDATE_HUSENS_FOR_SLIDE:String
            private set
        lateinit var UPDATE_HUSENS_FOR_ADJUST:String
            private set
        lateinit var SELECT_ALL_HUSEN_FOR_RESTORE:String
            private set
        lateinit var SELECT_USING_HUSEN:String
            private set
        lateinit var SELECT_USER_ADDED_HUSEN_WITHOUT_MYHUSEN:String
            private set
        lateinit var SELECT_USER_IMG_HUSEN_LIST:String
            private set
        lateinit var SET_USER_IMG_HUSEN:String
            private set
        lateinit var DELETE_USER_IMG_HUSEN_WITH_ID:String
            private set
        lateinit var INSERT_PRE_USER_IMG_HUSEN:String
            private set
        lateinit var SELECT_MAX_USER_IMG_HUSEN_ID:String
            private set
        lateinit var GET_TIMER_COUNT_FROM_SERIAL_AND_TEXT:String
            private set
        lateinit var UPDATE_HUSEN:String
            private set
        lateinit var UPDATE_HUSEN_NO_CHANGE_UPDATE_TIME:String
            private set
        lateinit var LOGICAL_DELETE_HUSEN:String
            private set
        lateinit var COUNT_USER_ADDED_HUSEN:String
            private set
        lateinit var INSERT_USER_ADDED_HUSEN:String
            private set
        lateinit var SELECT_USER_ADDED_IMG:String
            private set
        lateinit var INSERT_USER_ADDED_IMG:String
            private set
        lateinit var DELETE_USER_ADDED_HUSEN:String
            private set
        lateinit var DELETE_USER_IMG_HUSEN:String
            private set
        lateinit var SELECT_USER_ADDED_HUSEN:String
            private set
        lateinit var ALL_HUSEN_LIST:String
            private set
        lateinit var UPDATE_HUSEN_CHECKED:String
            private set
        lateinit var SELECT_MAX_PAGE:String
            private set
        lateinit var INSERT_SLIDE_HUSENS:String
            private set
        lateinit var GET_USER_HUSEN_BY_NOTE_ID:String
            private set
        lateinit var INSERT_HUSEN_FULL:String
            private set
        lateinit var DELETE_PAGE:String
            private set
        lateinit var SLIDE_HUSENS:String
            private set
        lateinit var UPDATE_USER_PHOTO_OF_NOTE_ID:String
            private set
        lateinit var UPDATE_USER_HUSEN_OF_NOTE_ID:String
            private set
        lateinit var UPDATE_USER_ADDED_HUSEN:String
            private set
        lateinit var GET_TIMER:String
            private set
        lateinit var GET_TIMER_LIST:String
            private set
        lateinit var INSERT_TIMER:String
            private set
        lateinit var UPDATE_TIMER:String
            private set
        lateinit var DELETE_HUSEN_TIMERS:String
            private set


        /**
         * Order inside this block matters only for fields set twice: the second assignment,
         * further down, overwrites the first.
         */
        init {
                // This first group is assigned in alphabetical order. For every field that the
                // second group assigns again, the value here is replaced.
                ALL_HUSEN_LIST = "SELECT text, checked, page FROM USER_HUSEN WHERE deleted = 0 AND note_id = ? ORDER BY page asc, y asc;"
                // Adds the column as NOT NULL with a default of '', which lets the ALTER succeed
                // on a table that already has rows, because each existing row receives the
                // default. Running it a second time fails because the column then already exists.
                ALTER_MST_DB_STATUS_v23_1 =
                    "ALTER TABLE MST_DB_STATUS ADD COLUMN uuid TEXT not null default '';"
                // Reads both columns added by the two ALTER statements. The query errors if either
                // uuid or nickname is missing, so its success shows that the table already has
                // both.
                ALTER_MST_DB_STATUS_v23_1_CHECK =
                    "SELECT uuid, nickname FROM MST_DB_STATUS;"
                ALTER_MST_DB_STATUS_v23_2 =
                    "ALTER TABLE MST_DB_STATUS ADD COLUMN nickname TEXT not null default '';"
                CATEGORY_ID_FROM_NOTE_ID = "SELECT category_id, secret FROM USER_NOTE WHERE note_id = ?;"
                // Counts only categories that are neither logically deleted nor secret;
                // CATEGORY_NUM_SECRET is the same count with secret = 1. Both return exactly one
                // row, with count 0 when nothing matches.
                CATEGORY_NUM = "SELECT count(category_id) as count FROM USER_CATEGORY where deleted = 0 and secret = 0"
                CATEGORY_NUM_SECRET = "SELECT count(category_id) as count FROM USER_CATEGORY where deleted = 0 and secret = 1"
                CATEGORY_SORT = "SELECT sort FROM USER_CATEGORY WHERE category_id = ?;"
                // Returns one row holding the number of USER_ADDED_HUSEN rows with exactly this
                // path, so 0 means the path is absent.
                COUNT_USER_ADDED_HUSEN = "SELECT count(path) as count FROM USER_ADDED_HUSEN WHERE path = ?;"
                DELETED_HUSEN_LIST =
                        "SELECT A.page, A.x as x, A.serial as serial, A.text as text, A.note_id as note_id, A.update_time " +
                        "as update_time, B.name as nname, B.deleted as ndeleted, B.category_id as category_id, C.deleted " +
                        "as cdeleted FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C WHERE A.deleted = 1 AND A.note_id = " +
                        "B.note_id AND B.category_id = C.category_id AND A.text != '' ORDER BY update_time desc;"
                DELETED_HUSEN_LIST_WITHOUT_KEYCODEHUSEN =
                        "SELECT A.page, A.x as x, A.serial as serial, A.text as text, A.note_id as note_id, A.update_time as " +
                        "update_time, B.name as nname, B.deleted as ndeleted, B.category_id as category_id, C.deleted as cdeleted " +
                        "FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C WHERE A.deleted = 1 AND B.secret = 0 AND A.note_id " +
                        "= B.note_id AND B.category_id = C.category_id AND A.text != '' ORDER BY update_time desc;"
                DELETE_A_HUSENLOG = "DELETE FROM USER_HUSEN_LOG WHERE serial=? AND create_time=?;"
                DELETE_CANVAS_MENU = "DELETE FROM USER_MENU;"
                DELETE_CATEGORY = "DELETE FROM USER_CATEGORY WHERE category_id=?;"
                DELETE_FOLLOW = "DELETE FROM USER_FOLLOW WHERE user_id = ?;"
                // Removes timer rows whose serial no longer matches any USER_HUSEN row. Rows that
                // are only logically deleted (deleted = 1) still exist, so their timers are kept.
                // A timer becomes eligible here only after DELETE_HUSEN or DELETE_SECRET_HUSEN
                // removes its row.
                DELETE_GARBAGE_TIMERS =
                    "DELETE FROM USER_TIMER WHERE serial not in (SELECT serial FROM USER_HUSEN)"
                DELETE_HUSEN = "DELETE FROM USER_HUSEN WHERE serial=?;"
                DELETE_HUSEN_LIST = "DELETE FROM USER_HUSEN_LIST WHERE note_id = ?;"
                DELETE_HUSEN_TIMERS = "DELETE FROM USER_TIMER WHERE serial = ?;"
                DELETE_NOTE = "DELETE FROM USER_NOTE WHERE note_id=?;"
                // The name reads as a delete, but the statement is an UPDATE that flags the live
                // USER_HUSEN rows on one page of one note and leaves page numbers alone. Run it
                // before SLIDE_HUSENS with the same page. If the slide ran first, rows from page
                // p+1 would move onto p and then be flagged as well. Unlike LOGICAL_DELETE_HUSEN,
                // it does not set update_time.
                DELETE_PAGE = "UPDATE USER_HUSEN SET deleted=1 WHERE note_id=? AND deleted=0 AND page = ?;"
                DELETE_PAGE_PHOTO = "DELETE FROM USER_PHOTO WHERE note_id=? AND page=?;"
                DELETE_PHOTO = "DELETE FROM USER_PHOTO WHERE photo_id=?;"
                DELETE_SECRET_CATEGORY = "DELETE FROM USER_CATEGORY WHERE secret = 1;"
                // Finds USER_HUSEN rows through their note's secret flag, so it must run before
                // DELETE_SECRET_NOTE. Once the secret USER_NOTE rows are gone, the subquery
                // returns nothing and the USER_HUSEN rows stay. Timers of the removed rows remain
                // until DELETE_GARBAGE_TIMERS runs.
                DELETE_SECRET_HUSEN = "DELETE FROM USER_HUSEN WHERE note_id IN (SELECT note_id FROM USER_NOTE WHERE secret = 1);"
                DELETE_SECRET_NOTE = "DELETE FROM USER_NOTE WHERE secret = 1;"
                DELETE_USER_ADDED_HUSEN = "DELETE FROM USER_ADDED_HUSEN WHERE path = ?;"
                DELETE_USER_IMG_HUSEN = "DELETE FROM USER_IMG_HUSEN WHERE path = ?;"
                DELETE_USER_IMG_HUSEN_WITH_ID = "DELETE FROM USER_IMG_HUSEN WHERE id = ?;"
                // Takes ten placeholders, bound in column order from category_id to secret. Unlike
                // INSERT_NOTE, every column comes from the caller, including badge_count, bg_type,
                // bg_fix and favorite, so a copy can carry all the settings of a row read with
                // NOTE_BY_NOTEID.
                DUPLICATE_NOTE =
                        "INSERT INTO USER_NOTE(category_id, name, sort, bg_no, last_page, badge_count, bg_type, " +
                        "bg_fix, favorite, secret) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
                FAVORITE_NOTE_LIST =
                        "SELECT A.csecret as csecret, A.favorite as favorite, A.nname as nname, A.badge_count as badge_count," +
                        " A.cname as cname, COALESCE(A.note_id, -1) as note_id, A.category_id as category_id, count(A.serial) " +
                        "as count FROM (SELECT A.csecret as csecret, A.favorite as favorite, A.cdeleted as cdeleted, A.nname as " +
                        "nname, A.badge_count as badge_count, A.cname as cname, COALESCE(A.note_id, -A.category_id) as note_id, " +
                        "A.category_id as category_id, B.serial as serial, A.csort as csort, A.nsort as nsort FROM (SELECT c." +
                        "secret as csecret, b.favorite as favorite, b.name as nname, b.badge_count as badge_count, b.sort as nsort," +
                        " c.sort as csort, b.note_id, c.category_id, c.name as cname, c.deleted as cdeleted FROM USER_CATEGORY c" +
                        " LEFT OUTER JOIN USER_NOTE b ON c.deleted = 0 AND c.secret = 0 AND b.deleted = 0 AND b.secret = 0 AND" +
                        " b.favorite = 1 AND b.category_id = c.category_id) A LEFT OUTER JOIN USER_HUSEN B ON B.deleted = 0" +
                        " AND A.note_id = B.note_id) A WHERE A.csecret = 0 AND A.cdeleted = 0 AND A.note_id > 0 GROUP BY" +
                        " A.note_id ORDER BY A.csort, A.nsort;"
                // Returns every timer row for the serial together with its timer_id, which
                // UPDATE_TIMER uses as its key instead of serial. A serial with no timer gives an
                // empty result, and one with several timers gives several rows.
                GET_TIMER = "SELECT alert_time, timer_id FROM USER_TIMER where serial = ?;"
                GET_TIMER_COUNT = "SELECT count(serial) as count FROM USER_TIMER;"
                // Counts timers whose alert_time is at or after the bound time, on live USER_HUSEN
                // rows belonging to any note of the category. Notes are matched by category_id
                // alone, whether deleted or not. Repeating timers with an earlier alert_time are
                // not counted, unlike GET_TIMER_COUNT_FROM_SERIAL. Bind order: category_id, then
                // the time.
                GET_TIMER_COUNT_FROM_CATEGORY_ID =
                    "SELECT count(B.serial) as count FROM USER_HUSEN A, USER_TIMER B WHERE A.note_id in" +
                            " (SELECT note_id FROM USER_NOTE WHERE category_id = ?) AND B.alert_time >= ? AND " +
                            "A.serial = B.serial AND A.deleted = 0;"
                GET_TIMER_COUNT_FROM_NOTE_ID =
                    "SELECT count(B.serial) as count FROM USER_HUSEN A, USER_TIMER B WHERE A.note_id = ? AND " +
                            "B.alert_time >= ? AND A.serial = B.serial AND A.deleted = 0;"
                GET_TIMER_COUNT_FROM_SERIAL =
                    "SELECT count(serial) as count FROM USER_TIMER WHERE serial = ? AND (alert_time >= ? OR repeat_type != 0);"
                // Counts a serial's timer only when its alert_time is at or after the second
                // argument and the stored USER_HUSEN text differs from the third. Example: for one
                // future timer with stored text 'a', binding 'a' gives 0 and binding 'b' gives 1.
                // A NULL stored text never satisfies <> and gives 0.
                GET_TIMER_COUNT_FROM_SERIAL_AND_TEXT =
                    "SELECT count(A.serial) as count FROM USER_TIMER A, USER_HUSEN B WHERE A.serial = B.serial " +
                            "AND A.serial = ? AND A.alert_time >= ? AND B.text <> ?;"
                GET_TIMER_LIST =
                    "SELECT B.text as text, B.serial as serial, A.alert_time as alert_time, A.repeat_type as repeat_type, A.alarm_name as alarm_name " +
                            "FROM USER_TIMER A, USER_HUSEN B WHERE B.deleted = 0 AND A.serial = B.serial AND " +
                            "(A.alert_time >= ? OR A.repeat_type != 0);"
                GET_USER_HUSEN_BY_NOTE_ID = "SELECT * FROM USER_HUSEN WHERE note_id = ? AND deleted = 0;"
                // Returns one aggregate row per call. count is the number of USER_NOTE rows in the
                // category, deleted or not, and deleted is the category's own flag. An unknown
                // category_id still yields one row, with count 0 and deleted NULL, so getting a
                // row back does not mean the category exists.
                GOMIBAKO_CATEGORY =
                    "SELECT count(B.note_id) as count, A.deleted as deleted FROM USER_CATEGORY A LEFT OUTER JOIN USER_NOTE B" +
                            " ON A.category_id = B.category_id WHERE A.category_id = ?;"
                GOMIBAKO_NOTE =
                    "SELECT count(B.serial) as count, A.deleted as deleted FROM USER_NOTE A LEFT OUTER JOIN USER_HUSEN B" +
                            " ON A.note_id = B.note_id WHERE A.note_id = ?;"
                HUSEN = "SELECT page, note_id, serial, text, bg_no, bg_type, bg_name, text_color, text_size, x, y, width, checked " +
                        "FROM USER_HUSEN WHERE serial = ?;"
                HUSENS_SORTED_BY_Y =
                        "SELECT page, note_id, serial, text, bg_no, bg_type, bg_name, text_color, text_size, x, y, width," +
                        " checked FROM USER_HUSEN WHERE serial in (?) order by y ASC;"
                HUSEN_LIST =
                        "SELECT A.page, A.depth, A.depth_update_time, COALESCE(B.alert_time, 0) as alert_time, " +
                        "COALESCE(B.repeat_type, 0) as repeat_type, COALESCE(B.alarm_name, '') as alarm_name, " +
                        "A.serial, A.text, " +
                        "A.bg_no, A.bg_name, A.bg_type, A.text_color, A.text_size, A.x, A.y, A.width, A.checked, " +
                        "A.create_time, A.update_time FROM USER_HUSEN A LEFT OUTER JOIN USER_TIMER B ON A.serial = " +
                        "B.serial WHERE A.deleted = 0 AND A.note_id = ? AND A.page = ?;"
                HUSEN_LIST_BG = "SELECT bg_type, bg_no, bg_name FROM USER_HUSEN_LIST WHERE note_id = ? ORDER BY sort;"
                HUSEN_NOTE =
                    "SELECT name, bg_no, bg_type, bg_fix, last_page, secret, category_id FROM USER_NOTE WHERE note_id = ?;"
                HUSEN_NOTE_LIMIT1 =
                    "SELECT note_id, name, bg_no, bg_type, bg_fix, last_page, secret FROM USER_NOTE where deleted = 0 limit 1;"
                INSERT_CANVAS_MENU = "INSERT INTO USER_MENU(menu_index, name, status) VALUES(?, ?, ?);"
                INSERT_CATEGORY = "INSERT INTO USER_CATEGORY(name, sort, secret) VALUES(?, ?, ?);"
                INSERT_FOLLOW = "INSERT INTO USER_FOLLOW(user_id, create_time) VALUES(?, ?);"
                INSERT_HUSENLOG =
                    "INSERT INTO USER_HUSEN_LOG(serial, text, bg_no, text_color, text_size, create_time, bg_type, bg_name, width) " +
                            "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);"
                // Has sixteen columns and sixteen placeholders, bound in the listed order from
                // note_id to depth_update_time. Adding a column means adding a ? at the same
                // position; otherwise every later value shifts by one. serial is not supplied
                // here.
                INSERT_HUSEN_FULL =
                        "INSERT INTO USER_HUSEN(note_id, text, width, bg_type, bg_no, bg_name, text_color, text_size, x, y, " +
                        "page, create_time, update_time, checked, depth, depth_update_time) VALUES(?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?);"
                INSERT_NEW_SECRET_CATEGORY = "INSERT INTO USER_CATEGORY(name, secret) VALUES('secret', 1);"
                // Fills category_id from a scalar subquery over secret categories, so it must run
                // after INSERT_NEW_SECRET_CATEGORY. With no secret category, the subquery yields
                // NULL and the note gets a NULL category_id, or is rejected if the column forbids
                // NULL. With several secret categories, LIMIT 1 picks one without any ORDER BY.
                INSERT_NEW_SECRET_NOTE =
                    "INSERT INTO USER_NOTE(category_id, name, secret) VALUES((SELECT category_id FROM " +
                            "USER_CATEGORY WHERE secret = 1 limit 1), 'secret note', 1);"
                // Lists seven columns but has six placeholders, because badge_count is fixed at 1.
                // The binds are category_id, name, sort, bg_no, last_page and secret, in that
                // order. bg_type, bg_fix and favorite are not set here.
                INSERT_NOTE =
                    "INSERT INTO USER_NOTE(category_id, name, sort, bg_no, last_page, badge_count, secret) " +
                            "VALUES(?, ?, ?, ?, ?, 1, ?);"
                INSERT_PHOTO =
                        "INSERT INTO USER_PHOTO(note_id, a, b, c, d, tx, ty, x, y, width, height, object_x, depth, page, " +
                        "asset_url, depth_update_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
                INSERT_PRE_USER_IMG_HUSEN = "INSERT INTO USER_IMG_HUSEN(create_time) VALUES(?);"
                // Opens a gap at the given page by moving every live row on that page or later up
                // by one. Example: with live rows on pages 1, 2 and 3 and argument 2, the rows on
                // 2 and 3 move to 3 and 4, leaving page 2 empty. Rows with deleted = 1 keep their
                // old page number.
                INSERT_SLIDE_HUSENS = "UPDATE USER_HUSEN SET page=page+1 WHERE note_id=? AND deleted=0 AND page >= ?;"
                // The photo counterpart of INSERT_SLIDE_HUSENS, with the same >= boundary. There
                // is no deleted filter, so every photo of the note on or after the page moves.
                INSERT_SLIDE_PHOTO = "UPDATE USER_PHOTO SET page=page+1 WHERE note_id=? AND page >= ?;"
                INSERT_TIMER = "INSERT INTO USER_TIMER(serial, alert_time, repeat_type, alarm_name) VALUES(?, ?, ?, ?);"
                INSERT_USER_ADDED_HUSEN = "INSERT INTO USER_ADDED_HUSEN(path, create_time) VALUES(?, ?);"
                INSERT_USER_ADDED_IMG = "INSERT INTO USER_ADDED_IMG(id) VALUES(?);"
                INSERT_USER_HUSEN_LIST =
                    "INSERT INTO USER_HUSEN_LIST(note_id, sort, bg_type, bg_no, bg_name) VALUES(?, ?, ?, ?, ?);"
                IS_SECRET_CATEGORY =
                    "SELECT secret FROM USER_CATEGORY where category_id = ?;"
                LOGICAL_DELETE_CATEGORY = "UPDATE USER_CATEGORY SET deleted = 1 WHERE category_id=?;"
                LOGICAL_DELETE_HUSEN = "UPDATE USER_HUSEN SET deleted = 1, update_time = ? WHERE serial=?;"
                LOGICAL_DELETE_HUSEN_NOTE =
                    "UPDATE USER_HUSEN SET deleted = 1, update_time = ? WHERE note_id=? AND deleted = 0;"
                LOGICAL_DELETE_HUSEN_WITH_CATEGORY_ID =
                    "UPDATE USER_HUSEN SET deleted = 1 WHERE note_id in (SELECT note_id FROM USER_NOTE WHERE category_id = ?);"
                LOGICAL_DELETE_NOTE = "UPDATE USER_NOTE SET deleted = 1 WHERE note_id=?;"
                LOGICAL_DELETE_NOTE_WITH_CATEGORY_ID =
                    "UPDATE USER_NOTE SET deleted = 1 WHERE category_id=?;"
                // MAX_CATEGORY_ID, MAX_NOTE_ID and MAX_PHOTO_ID each return one row holding NULL
                // when their table is empty, since max over no rows is NULL.
                // SELECT_MAX_USER_IMG_HUSEN_ID wraps its max in COALESCE to return 0 instead.
                MAX_CATEGORY_ID = "SELECT max(category_id) as category_id FROM USER_CATEGORY;"
                MAX_NOTE_ID = "SELECT max(note_id) as note_id FROM USER_NOTE;"
                MAX_NOTE_SORT = "SELECT max(sort) as sort FROM USER_NOTE WHERE category_id = ?;"
                MAX_PHOTO_ID = "SELECT max(photo_id) as photo_id FROM USER_PHOTO;"
                NOTE_BY_CATEGORYID =
                    "SELECT * FROM USER_NOTE WHERE category_id = ? ORDER BY sort;"
                NOTE_BY_NOTEID = "SELECT * FROM USER_NOTE WHERE note_id = ?;"
                NOTE_ID_FROM_CATEGORY_ID = "SELECT note_id FROM USER_NOTE WHERE category_id = ?;"
                NOTE_ID_FROM_SERIAL = "SELECT note_id FROM USER_HUSEN WHERE serial = ?;"
                NOTE_LIST =
                        "SELECT A.csecret as csecret, A.favorite as favorite, A.nname as nname, " +
                        "A.badge_count as badge_count, A.cname as cname, COALESCE(A.note_id, -1) " +
                        "as note_id, A.category_id as category_id, count(A.serial) as count FROM" +
                        " (SELECT A.csecret as csecret, A.favorite as favorite, A.cdeleted as " +
                        "cdeleted, A.nname as nname, A.badge_count as badge_count, A.cname as " +
                        "cname, COALESCE(A.note_id, -A.category_id) as note_id, A.category_id " +
                        "as category_id, B.serial as serial, A.csort as csort, A.nsort as" +
                        " nsort FROM (SELECT c.secret as csecret, b.favorite as favorite," +
                        " b.name as nname, b.badge_count as badge_count, b.sort as nsort," +
                        " c.sort as csort, b.note_id, c.category_id, c.name as cname," +
                        " c.deleted as cdeleted FROM USER_CATEGORY c LEFT OUTER JOIN" +
                        " USER_NOTE b ON c.deleted = 0 AND b.deleted = 0 AND b.secret = 0" +
                        " AND b.category_id = c.category_id) A LEFT OUTER JOIN USER_HUSEN B" +
                        " ON B.deleted = 0 AND A.note_id = B.note_id) A WHERE A.csecret = 0" +
                        " AND A.cdeleted = 0 GROUP BY A.note_id ORDER BY A.csort, A.nsort;"
                NOTE_NUM = "SELECT count(note_id) as count FROM USER_NOTE where secret = 0 AND deleted = 0;"
                NOTE_SORT = "SELECT sort FROM USER_NOTE WHERE note_id = ?;"
                PHOTO_BY_PHOTO_ID = "SELECT * FROM USER_PHOTO WHERE photo_id = ?;"
                PHOTO_LIST = "SELECT * FROM USER_PHOTO WHERE note_id = ? AND page = ?;"
                PHOTO_WITH_ID = "SELECT * FROM USER_PHOTO WHERE photo_id = ?;"
                SEARCH_HUSEN_LOCKED =
                    "SELECT A.text as husen_text, A.page, B.note_id, B.name as note_name, B.secret," +
                            " C.name as category_name FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C" +
                            " WHERE A.deleted = 0 AND B.secret = 0 AND A.note_id = B.note_id AND" +
                            " B.category_id = C.category_id AND (A.text like ? OR B.name like ? OR" +
                            " C.name like ?);"
                SEARCH_HUSEN_UNLOCKED =
                    "SELECT A.text as husen_text, A.page, B.note_id, B.name as note_name, B.secret," +
                            " C.name as category_name FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C" +
                            " WHERE A.deleted = 0 AND A.note_id = B.note_id AND B.category_id =" +
                            " C.category_id AND (A.text like ? OR B.name like ? OR C.name like ?);"
                SECRET_NOTE_ID = "SELECT note_id FROM USER_NOTE WHERE secret = 1;"
                SECRET_NOTE_LIST =
                        "SELECT A.csecret as csecret, A.favorite as favorite, A.nname as nname, " +
                        "A.badge_count as badge_count, A.cname as cname, COALESCE(A.note_id, -1)" +
                        " as note_id, A.category_id as category_id, count(A.serial) as count FROM" +
                        " (SELECT A.csecret as csecret, A.favorite as favorite, A.cdeleted as" +
                        " cdeleted, A.nname as nname, A.badge_count as badge_count, A.cname as" +
                        " cname, COALESCE(A.note_id, -A.category_id) as note_id, A.category_id" +
                        " as category_id, B.serial as serial, A.csort as csort, A.nsort as" +
                        " nsort FROM (SELECT c.secret as csecret, b.favorite as favorite," +
                        " b.name as nname, b.badge_count as badge_count, b.sort as nsort," +
                        " c.sort as csort, b.note_id, c.category_id, c.name as cname," +
                        " c.deleted as cdeleted FROM USER_CATEGORY c LEFT OUTER JOIN" +
                        " USER_NOTE b ON c.deleted = 0 AND b.deleted = 0 AND b.secret = 1" +
                        " AND b.category_id = c.category_id) A LEFT OUTER JOIN USER_HUSEN B" +
                        " ON B.deleted = 0 AND A.note_id = B.note_id) A WHERE A.csecret = 1" +
                        " AND A.cdeleted = 0 GROUP BY A.note_id ORDER BY A.csort, A.nsort;"
                SELECT_ALL_HUSEN_FOR_RESTORE =
                    "SELECT serial, note_id, y, page FROM USER_HUSEN WHERE deleted = 0 ORDER BY note_id, page ASC, y ASC;"
                SELECT_FIRST_NOTE_ID =
                    "SELECT note_id FROM USER_NOTE WHERE deleted = 0 AND secret = 0 limit 1;"
                SELECT_FOLLOW = "SELECT COUNT(user_id) as count FROM USER_FOLLOW WHERE user_id = ?;"
                SELECT_HUSENLOG =
                    "SELECT * FROM USER_HUSEN_LOG WHERE serial=? ORDER BY create_time DESC;"
                SELECT_MAX_PAGE =
                    "SELECT MAX(page) as max_page FROM USER_HUSEN WHERE note_id = ? AND deleted = 0;"
                SELECT_MAX_USER_IMG_HUSEN_ID =
                    "SELECT COALESCE(max(id), 0) as max FROM USER_IMG_HUSEN;"
                SELECT_MENU = "SELECT menu_index, name, status FROM USER_MENU;"
                SELECT_MST_DB_STATUS = "SELECT * FROM MST_DB_STATUS;"
                // COALESCE replaces a NULL password with an empty string, so a row without a
                // password still yields a string. With more than one MST_DB_STATUS row, this
                // returns one row per status row. UPDATE_PASSWORD has no WHERE clause, so it
                // rewrites all of them.
                SELECT_PASSWORD = "SELECT COALESCE(password, '') as password FROM MST_DB_STATUS;"
                SELECT_USER_ADDED_HUSEN =
                    "SELECT path FROM USER_ADDED_HUSEN ORDER BY sort ASC, create_time DESC;"
                SELECT_USER_ADDED_HUSEN_WITHOUT_MYHUSEN =
                    "SELECT path FROM USER_ADDED_HUSEN WHERE path not in (SELECT path FROM USER_IMG_HUSEN)" +
                            " ORDER BY create_time DESC;"
                SELECT_USER_ADDED_IMG =
                    "SELECT count(id) as count FROM USER_ADDED_IMG WHERE id = ?;"
                SELECT_USER_IMG_HUSEN_LIST =
                        "SELECT A.path, A.server_path, A.uploaded, A.create_time, A.server_id, " +
                        "COALESCE(B.path, '') as added_path FROM USER_IMG_HUSEN A LEFT OUTER JOIN " +
                        "USER_ADDED_HUSEN B ON (A.path = B.path)  ORDER BY A.create_time DESC;"
                // Lists the distinct bg_name values of USER_HUSEN_LIST rows whose bg_type is the
                // literal 'user', skipping the note given as the argument. A bg_name used by
                // several notes appears once. The result is ordered by note_id descending, then
                // sort.
                SELECT_USING_HUSEN =
                    "SELECT DISTINCT(bg_name) as bg_name FROM USER_HUSEN_LIST WHERE bg_type = 'user' " +
                            "AND note_id != ? ORDER BY note_id DESC, sort;"
                SET_USER_IMG_HUSEN = "UPDATE USER_IMG_HUSEN SET path = ? WHERE id = ?;"
                // Has no WHERE clause, so every USER_CATEGORY row moves down one sort position,
                // including secret and logically deleted ones. Example: sorts 0, 1 and 2 become 1,
                // 2 and 3, leaving 0 free.
                SHIFT_CATEGORY_SORT = "UPDATE USER_CATEGORY SET sort = sort+1;"
                SHIFT_NOTE_SORT = "UPDATE USER_NOTE SET sort = sort+1 WHERE category_id=?;"
                SLIDE_HUSENS = "UPDATE USER_HUSEN SET page=page-1 WHERE note_id=? AND deleted=0 AND page > ?;"
                SLIDE_PHOTO = "UPDATE USER_PHOTO SET page=page-1 WHERE note_id=? AND page > ?;"
                UPDATE_CATEGORY_NAME = "UPDATE USER_CATEGORY SET name=? WHERE category_id=?;"
                UPDATE_CATEGORY_ORDER = "UPDATE USER_CATEGORY SET sort=? WHERE category_id=?;"
                UPDATE_GOMIBAKO_CATEGORY = "UPDATE USER_CATEGORY SET deleted=0 WHERE category_id=?;"
                UPDATE_GOMIBAKO_HUSEN = "UPDATE USER_HUSEN SET deleted=0 WHERE serial=?;"
                UPDATE_GOMIBAKO_NOTE = "UPDATE USER_NOTE SET deleted=0 WHERE note_id=?;"
                UPDATE_HUSEN =
                        "UPDATE USER_HUSEN SET note_id=?, text=?, bg_type=?, bg_no=?, bg_name=?, " +
                        "text_color=?, text_size=?, x=?, y=?, width=?, page=?, update_time=?," +
                        "depth=?,depth_update_time=? WHERE serial=?;"
                UPDATE_HUSENS_FOR_ADJUST = "UPDATE USER_HUSEN SET page=?, y=? WHERE serial=?;"
                UPDATE_HUSENS_FOR_SLIDE = "UPDATE USER_HUSEN SET page=? WHERE serial=?;"
                UPDATE_HUSEN_CHECKED = "UPDATE USER_HUSEN SET checked=? WHERE serial=?;"
                UPDATE_HUSEN_NO_CHANGE_UPDATE_TIME =
                        "UPDATE USER_HUSEN SET note_id=?, text=?, bg_type=?, bg_no=?, bg_name=?, " +
                        "text_color=?, text_size=?, x=?, y=?, width=?, page=?, depth=?, " +
                        "depth_update_time=? WHERE serial=?;"
                UPDATE_NOTE = "UPDATE USER_NOTE SET bg_no=?, bg_type=?, bg_fix=?, last_page=? WHERE note_id=?;"
                UPDATE_NOTE_FAVORITE = "UPDATE USER_NOTE SET favorite=? WHERE note_id=?;"
                UPDATE_NOTE_LAST_PAGE = "UPDATE USER_NOTE SET last_page=? WHERE note_id=?;"
                UPDATE_NOTE_NAME_AND_BADGE_COUNT =
                    "UPDATE USER_NOTE SET name=?, badge_count=? WHERE note_id=?;"
                UPDATE_NOTE_ORDER = "UPDATE USER_NOTE SET sort=?, category_id=? WHERE note_id=?;"
                UPDATE_PASSWORD = "UPDATE MST_DB_STATUS SET password=?;"
                UPDATE_PHOTO =
                        "UPDATE USER_PHOTO SET note_id=?, a=?,b=?,c=?,d=?,tx=?,ty=?,x=?,y=?,width=?,height=?," +
                        "object_x=?,depth=?,page=?,depth_update_time=? WHERE photo_id=?;"
                UPDATE_TIMER = "UPDATE USER_TIMER SET alert_time = ?, repeat_type = ?, alarm_name = ? WHERE timer_id = ?;"
                UPDATE_USER_ADDED_HUSEN = "UPDATE USER_ADDED_HUSEN SET sort=? WHERE path=?;"
                UPDATE_USER_HUSEN_LIST =
                    "UPDATE USER_HUSEN_LIST SET bg_type=?, bg_no=?, bg_name=? WHERE note_id=? AND sort=?;"
                // Divides create_time by 1000 only in rows where it exceeds 1000000000000, so
                // running it again leaves already-divided rows alone. Example: with integer
                // values, 1500000000123 becomes 1500000000, which is below the bound and is
                // skipped on a second run. All four _v24 statements use the same bound.
                UPDATE_USER_HUSEN_LOG_v24_2 =
                    "UPDATE USER_HUSEN_LOG SET create_time = create_time/1000 WHERE create_time > 1000000000000"

                UPDATE_USER_HUSEN_OF_NOTE_ID = "UPDATE USER_HUSEN SET note_id=? WHERE serial=?;"
                // Rows are picked by update_time alone, yet create_time and depth_update_time are
                // divided too. A row whose update_time is at or below the bound keeps all three
                // columns unchanged, even if its create_time is above the bound.
                UPDATE_USER_HUSEN_v24_1 =
                    "UPDATE USER_HUSEN SET update_time = update_time/1000, create_time = create_time/1000, depth_update_time = depth_update_time/1000 WHERE update_time > 1000000000000"
                UPDATE_USER_IMG =
                    "UPDATE USER_IMG_HUSEN SET uploaded = ?, server_id = ?, server_path = ? WHERE path = ?;"
                UPDATE_USER_IMG_HUSEN_v24_3 =
                    "UPDATE USER_IMG_HUSEN SET create_time = create_time/1000 WHERE create_time > 1000000000000"
                UPDATE_USER_PHOTO_OF_NOTE_ID = "UPDATE USER_PHOTO SET note_id=? WHERE photo_id=?;"
                UPDATE_USER_TIMER_v24_4 =
                    "UPDATE USER_TIMER SET alert_time = alert_time/1000 WHERE alert_time > 1000000000000"
                UPDATE_VERSION = "UPDATE MST_DB_STATUS SET version = ?;"
                VACUUM = "VACUUM;"
            // From here the block assigns the fields again. For every field set in both groups,
            // this later assignment is the one that stands, so a change made only in the group
            // above has no effect. DELETED_CATEGORY_COUNT is assigned only in this group. VACUUM
            // rebuilds the whole database file and cannot run inside an open transaction.
            VACUUM = "VACUUM;"
            UPDATE_VERSION = "UPDATE MST_DB_STATUS SET version = ?;"
            ALTER_MST_DB_STATUS_v23_1 =
                "ALTER TABLE MST_DB_STATUS ADD COLUMN uuid TEXT not null default '';"
            ALTER_MST_DB_STATUS_v23_2 =
                "ALTER TABLE MST_DB_STATUS ADD COLUMN nickname TEXT not null default '';"
            ALTER_MST_DB_STATUS_v23_1_CHECK =
                "SELECT uuid, nickname FROM MST_DB_STATUS;"

            UPDATE_USER_HUSEN_v24_1 =
                "UPDATE USER_HUSEN SET update_time = update_time/1000, create_time = create_time/1000," +
                        " depth_update_time = depth_update_time/1000 WHERE update_time > 1000000000000"
            UPDATE_USER_HUSEN_LOG_v24_2 =
                "UPDATE USER_HUSEN_LOG SET create_time = create_time/1000 WHERE create_time > 1000000000000"
            UPDATE_USER_IMG_HUSEN_v24_3 =
                "UPDATE USER_IMG_HUSEN SET create_time = create_time/1000 WHERE create_time > 1000000000000"
            UPDATE_USER_TIMER_v24_4 =
                "UPDATE USER_TIMER SET alert_time = alert_time/1000 WHERE alert_time > 1000000000000"

            SELECT_MENU = "SELECT menu_index, name, status FROM USER_MENU;"
            SELECT_MST_DB_STATUS = "SELECT * FROM MST_DB_STATUS;"
            SELECT_PASSWORD = "SELECT COALESCE(password, '') as password FROM MST_DB_STATUS;"
            UPDATE_PASSWORD = "UPDATE MST_DB_STATUS SET password=?;"
            // Clears USER_MENU entirely, while INSERT_CANVAS_MENU adds one row per entry.
            // Rewriting the menu therefore means running this first and then one insert per item;
            // otherwise the old rows remain beside the new ones.
            DELETE_CANVAS_MENU = "DELETE FROM USER_MENU;"
            INSERT_CANVAS_MENU = "INSERT INTO USER_MENU(menu_index, name, status) VALUES(?, ?, ?);"

            // Keyed by path, so every USER_IMG_HUSEN row sharing that path gets the same uploaded,
            // server_id and server_path. Bind the three values first, then the path.
            UPDATE_USER_IMG =
                "UPDATE USER_IMG_HUSEN SET uploaded = ?, server_id = ?, server_path = ? WHERE path = ?;"
            // Returns a count rather than rows, which is 0 when the user_id is absent.
            // INSERT_FOLLOW adds a row, and DELETE_FOLLOW removes every row with that id.
            SELECT_FOLLOW = "SELECT COUNT(user_id) as count FROM USER_FOLLOW WHERE user_id = ?;"
            INSERT_FOLLOW = "INSERT INTO USER_FOLLOW(user_id, create_time) VALUES(?, ?);"
            DELETE_FOLLOW = "DELETE FROM USER_FOLLOW WHERE user_id = ?;"

            // Lists logically deleted USER_HUSEN rows with their note and category, newest
            // update_time first. The implicit inner joins drop any row whose note or category row
            // is missing. Compared with DELETED_HUSEN_LIST, it adds B.secret = 0, which leaves out
            // rows of secret notes. ndeleted and cdeleted carry the parent flags, so a caller can
            // tell whether the note or category is also deleted. Rows with empty text are
            // excluded, and so are rows with NULL text, because NULL != '' is never true.
            DELETED_HUSEN_LIST_WITHOUT_KEYCODEHUSEN =
                "SELECT A.page, A.x as x, A.serial as serial, A.text as text, A.note_id as note_id, A.update_time as update_time, " +
                        "B.name as nname, B.deleted as ndeleted, B.category_id as category_id, C.deleted as cdeleted " +
                        "FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C WHERE A.deleted = 1 AND B.secret = 0 " +
                        "AND A.note_id = B.note_id AND B.category_id = C.category_id AND A.text != '' ORDER BY update_time desc;"

            DELETED_HUSEN_LIST =
                "SELECT A.page, A.x as x, A.serial as serial, A.text as text, A.note_id as note_id, A.update_time as update_time, " +
                        "B.name as nname, B.deleted as ndeleted, B.category_id as category_id, C.deleted as cdeleted " +
                        "FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C WHERE A.deleted = 1 AND A.note_id = B.note_id AND B.category_id = C.category_id " +
                        "AND A.text != '' ORDER BY update_time desc;"

            // Matches deleted and live rows alike. An unknown serial returns no row.
            NOTE_ID_FROM_SERIAL = "SELECT note_id FROM USER_HUSEN WHERE serial = ?;"

            // Physically removes the row, unlike LOGICAL_DELETE_HUSEN. Its USER_TIMER rows stay
            // until DELETE_HUSEN_TIMERS or DELETE_GARBAGE_TIMERS removes them, and USER_HUSEN_LOG
            // rows for the serial are not touched.
            DELETE_HUSEN = "DELETE FROM USER_HUSEN WHERE serial=?;"

            GET_TIMER_COUNT = "SELECT count(serial) as count FROM USER_TIMER;"

            DELETE_GARBAGE_TIMERS = "DELETE FROM USER_TIMER WHERE serial not in (SELECT serial FROM USER_HUSEN)"

            // Each of the three UPDATE_GOMIBAKO statements clears the deleted flag on a single row
            // and touches nothing else. Restoring a note does not restore its USER_HUSEN rows or
            // its category, so each level needs its own call.
            UPDATE_GOMIBAKO_HUSEN = "UPDATE USER_HUSEN SET deleted=0 WHERE serial=?;"
            UPDATE_GOMIBAKO_NOTE = "UPDATE USER_NOTE SET deleted=0 WHERE note_id=?;"
            UPDATE_GOMIBAKO_CATEGORY = "UPDATE USER_CATEGORY SET deleted=0 WHERE category_id=?;"

            // Counts a serial's timers that are still pending: alert_time at or after the bound
            // time, or a non-zero repeat_type regardless of time. Example with bound time 200:
            // alert_time 100 with repeat_type 0 is not counted, alert_time 100 with repeat_type 1
            // is counted, and alert_time 300 is counted either way. Unlike GET_TIMER_LIST, it does
            // not check the USER_HUSEN deleted flag.
            GET_TIMER_COUNT_FROM_SERIAL =
                "SELECT count(serial) as count FROM USER_TIMER WHERE serial = ? AND (alert_time >= ? OR repeat_type != 0);"

            SELECT_HUSENLOG = "SELECT * FROM USER_HUSEN_LOG WHERE serial=? ORDER BY create_time DESC;"

            // Identifies a log entry by serial plus create_time. If two entries for the same
            // serial share a create_time, both are removed. SELECT_HUSENLOG returns a serial's
            // entries newest first.
            DELETE_A_HUSENLOG = "DELETE FROM USER_HUSEN_LOG WHERE serial=? AND create_time=?;"

            // Takes nine placeholders in column order. Entries are keyed only by serial and time,
            // so one serial can have many entries.
            INSERT_HUSENLOG =
                "INSERT INTO USER_HUSEN_LOG(serial, text, bg_no, text_color, text_size, create_time, bg_type, bg_name, width) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);"

            // Returns the note's USER_HUSEN_LIST rows in sort order. UPDATE_USER_HUSEN_LIST
            // addresses a row by note_id plus that same sort value, and DELETE_HUSEN_LIST clears
            // all of a note's rows.
            HUSEN_LIST_BG = "SELECT bg_type, bg_no, bg_name FROM USER_HUSEN_LIST WHERE note_id = ? ORDER BY sort;"

            UPDATE_USER_HUSEN_LIST =
                "UPDATE USER_HUSEN_LIST SET bg_type=?, bg_no=?, bg_name=? WHERE note_id=? AND sort=?;"

            // Takes sort from the caller. If two rows share a note_id and sort,
            // UPDATE_USER_HUSEN_LIST changes both.
            INSERT_USER_HUSEN_LIST =
                "INSERT INTO USER_HUSEN_LIST(note_id, sort, bg_type, bg_no, bg_name) VALUES(?, ?, ?, ?, ?);"

            MAX_PHOTO_ID = "SELECT max(photo_id) as photo_id FROM USER_PHOTO;"

            // Takes sixteen placeholders. asset_url is written only here, because UPDATE_PHOTO
            // rewrites the other columns but not asset_url. photo_id is not supplied.
            INSERT_PHOTO =
                "INSERT INTO USER_PHOTO(note_id, a, b, c, d, tx, ty, x, y, width, height, object_x, depth, page, asset_url, depth_update_time) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"

            PHOTO_BY_PHOTO_ID = "SELECT * FROM USER_PHOTO WHERE photo_id = ?;"

            // Holds the same statement text as PHOTO_BY_PHOTO_ID.
            PHOTO_WITH_ID = "SELECT * FROM USER_PHOTO WHERE photo_id = ?;"

            // Has no ORDER BY, so the note's photos on the page come back in whatever order the
            // database returns.
            PHOTO_LIST = "SELECT * FROM USER_PHOTO WHERE note_id = ? AND page = ?;"

            DELETE_PHOTO = "DELETE FROM USER_PHOTO WHERE photo_id=?;"

            // Takes fifteen values followed by photo_id, sixteen placeholders in all. One call can
            // move a photo to another note and page.
            UPDATE_PHOTO =
                "UPDATE USER_PHOTO SET note_id=?, a=?,b=?,c=?,d=?,tx=?,ty=?,x=?,y=?,width=?,height=?,object_x=?,depth=?," +
                        "page=?,depth_update_time=? WHERE photo_id=?;"

            INSERT_SLIDE_PHOTO = "UPDATE USER_PHOTO SET page=page+1 WHERE note_id=? AND page >= ?;"

            // Physically deletes the photos on one page, whereas DELETE_PAGE only flags USER_HUSEN
            // rows. SLIDE_PHOTO for the same page belongs after it, not before, for the same
            // reason given at DELETE_PAGE.
            DELETE_PAGE_PHOTO = "DELETE FROM USER_PHOTO WHERE note_id=? AND page=?;"

            // Moves photos on pages after the argument down by one, and the > boundary leaves the
            // given page number itself untouched. Example: removing page 1 of pages 0 to 3 turns
            // pages 2 and 3 into 1 and 2.
            SLIDE_PHOTO = "UPDATE USER_PHOTO SET page=page-1 WHERE note_id=? AND page > ?;"

            // Writes four display fields in one statement. Bind bg_no, bg_type, bg_fix and
            // last_page, then note_id. UPDATE_NOTE_LAST_PAGE changes last_page alone.
            UPDATE_NOTE = "UPDATE USER_NOTE SET bg_no=?, bg_type=?, bg_fix=?, last_page=? WHERE note_id=?;"

            // The three placeholders take the patterns for the USER_HUSEN text, the note name and
            // the category name, and any % wildcards come from the caller. This form adds B.secret
            // = 0, which hides rows of secret notes; SEARCH_HUSEN_UNLOCKED is identical without
            // that filter. Neither checks the deleted flags of notes or categories.
            SEARCH_HUSEN_LOCKED =
                "SELECT A.text as husen_text, A.page, B.note_id, B.name as note_name, B.secret, C.name as category_name " +
                        "FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C " +
                        "WHERE A.deleted = 0 AND B.secret = 0 AND A.note_id = B.note_id AND B.category_id = C.category_id " +
                        "AND (A.text like ? OR B.name like ? OR C.name like ?);"

            SEARCH_HUSEN_UNLOCKED =
                "SELECT A.text as husen_text, A.page, B.note_id, B.name as note_name, B.secret, C.name as category_name " +
                        "FROM USER_HUSEN A, USER_NOTE B, USER_CATEGORY C " +
                        "WHERE A.deleted = 0 AND A.note_id = B.note_id AND B.category_id = C.category_id " +
                        "AND (A.text like ? OR B.name like ? OR C.name like ?);"

            // Has no ORDER BY, so which live non-secret note comes back is up to the database, and
            // an empty result means there is none. HUSEN_NOTE_LIMIT1 differs in that it does not
            // exclude secret notes and also returns display columns.
            SELECT_FIRST_NOTE_ID =
                "SELECT note_id FROM USER_NOTE WHERE deleted = 0 AND secret = 0 limit 1;"

            // Does not check deleted, so a logically deleted note's fields are still returned.
            HUSEN_NOTE =
                "SELECT name, bg_no, bg_type, bg_fix, last_page, secret, category_id FROM USER_NOTE WHERE note_id = ?;"

            HUSEN_NOTE_LIMIT1 =
                "SELECT note_id, name, bg_no, bg_type, bg_fix, last_page, secret FROM USER_NOTE where deleted = 0 limit 1;"

            // Builds one row per live non-secret note, plus one row per category with no such
            // note, and counts live USER_HUSEN rows. The innermost join keeps every category,
            // giving NULL note columns where no note matches. The middle level turns that NULL
            // into -category_id, which keeps empty categories separate under GROUP BY, and its
            // USER_HUSEN join adds only NULL serials, which count ignores. Example: note 7 with
            // three live rows gives count 3, and empty category 5 gives note_id -5 with count 0.
            // The outer WHERE drops deleted and secret categories.
            NOTE_LIST =
                "SELECT A.csecret as csecret, A.favorite as favorite, A.nname as nname, A.badge_count as badge_count, A.cname as cname, " +
                        "COALESCE(A.note_id, -1) as note_id, A.category_id as category_id, count(A.serial) as count " +
                        "FROM (SELECT A.csecret as csecret, A.favorite as favorite, A.cdeleted as cdeleted, A.nname as nname, " +
                        "A.badge_count as badge_count, A.cname as cname, COALESCE(A.note_id, -A.category_id) as note_id, " +
                        "A.category_id as category_id, B.serial as serial, A.csort as csort, A.nsort as nsort " +
                        "FROM (SELECT c.secret as csecret, b.favorite as favorite, b.name as nname, b.badge_count as badge_count, " +
                        "b.sort as nsort, c.sort as csort, b.note_id, c.category_id, c.name as cname, c.deleted as cdeleted " +
                        "FROM USER_CATEGORY c LEFT OUTER JOIN USER_NOTE b ON c.deleted = 0 AND b.deleted = 0 AND b.secret = 0 " +
                        "AND b.category_id = c.category_id) A LEFT OUTER JOIN USER_HUSEN B ON B.deleted = 0 AND A.note_id = B.note_id) A " +
                        "WHERE A.csecret = 0 AND A.cdeleted = 0 GROUP BY A.note_id ORDER BY A.csort, A.nsort;"

            // Uses the same layering as NOTE_LIST, but the note join also requires favorite = 1
            // and a non-secret category. The outer A.note_id > 0 then removes the negative rows of
            // categories without a favorite note. Example: category 5 with no favorite note yields
            // nothing instead of note_id -5, so only real notes remain.
            FAVORITE_NOTE_LIST =
                "SELECT A.csecret as csecret, A.favorite as favorite, A.nname as nname, A.badge_count as badge_count, A.cname as cname, " +
                        "COALESCE(A.note_id, -1) as note_id, A.category_id as category_id, count(A.serial) as count " +
                        "FROM (SELECT A.csecret as csecret, A.favorite as favorite, A.cdeleted as cdeleted, A.nname as nname, " +
                        "A.badge_count as badge_count, A.cname as cname, COALESCE(A.note_id, -A.category_id) as note_id, " +
                        "A.category_id as category_id, B.serial as serial, A.csort as csort, A.nsort as nsort " +
                        "FROM (SELECT c.secret as csecret, b.favorite as favorite, b.name as nname, b.badge_count as badge_count, " +
                        "b.sort as nsort, c.sort as csort, b.note_id, c.category_id, c.name as cname, c.deleted as cdeleted " +
                        "FROM USER_CATEGORY c LEFT OUTER JOIN USER_NOTE b ON c.deleted = 0 AND c.secret = 0 AND b.deleted = 0 AND b.secret = 0 " +
                        "AND b.favorite = 1 AND b.category_id = c.category_id) A LEFT OUTER JOIN USER_HUSEN B ON B.deleted = 0 AND A.note_id = B.note_id) A " +
                        "WHERE A.csecret = 0 AND A.cdeleted = 0 AND A.note_id > 0 GROUP BY A.note_id ORDER BY A.csort, A.nsort;"

            // Mirrors NOTE_LIST for secret notes: the join keeps notes with secret = 1, and the
            // outer filter keeps only secret categories. A secret category with no secret note
            // still appears, with note_id equal to minus its category_id and count 0.
            SECRET_NOTE_LIST =
                "SELECT A.csecret as csecret, A.favorite as favorite, A.nname as nname, A.badge_count as badge_count, A.cname as cname, " +
                        "COALESCE(A.note_id, -1) as note_id, A.category_id as category_id, count(A.serial) as count " +
                        "FROM (SELECT A.csecret as csecret, A.favorite as favorite, A.cdeleted as cdeleted, A.nname as nname, " +
                        "A.badge_count as badge_count, A.cname as cname, COALESCE(A.note_id, -A.category_id) as note_id, " +
                        "A.category_id as category_id, B.serial as serial, A.csort as csort, A.nsort as nsort " +
                        "FROM (SELECT c.secret as csecret, b.favorite as favorite, b.name as nname, b.badge_count as badge_count, " +
                        "b.sort as nsort, c.sort as csort, b.note_id, c.category_id, c.name as cname, c.deleted as cdeleted " +
                        "FROM USER_CATEGORY c LEFT OUTER JOIN USER_NOTE b ON c.deleted = 0 AND b.deleted = 0 AND b.secret = 1 " +
                        "AND b.category_id = c.category_id) A LEFT OUTER JOIN USER_HUSEN B ON B.deleted = 0 AND A.note_id = B.note_id) A " +
                        "WHERE A.csecret = 1 AND A.cdeleted = 0 GROUP BY A.note_id ORDER BY A.csort, A.nsort;"

            // Yields NULL for a category with no notes. Deleted notes are not filtered, so they
            // still count toward the max.
            MAX_NOTE_SORT = "SELECT max(sort) as sort FROM USER_NOTE WHERE category_id = ?;"

            INSERT_NOTE =
                "INSERT INTO USER_NOTE(category_id, name, sort, bg_no, last_page, badge_count, secret) " +
                        "VALUES(?, ?, ?, ?, ?, 1, ?);"

            MAX_NOTE_ID = "SELECT max(note_id) as note_id FROM USER_NOTE;"

            // Performs the same shift as SHIFT_CATEGORY_SORT, limited to one category's notes,
            // including deleted and secret ones.
            SHIFT_NOTE_SORT = "UPDATE USER_NOTE SET sort = sort+1 WHERE category_id=?;"

            SHIFT_CATEGORY_SORT = "UPDATE USER_CATEGORY SET sort = sort+1;"

            INSERT_CATEGORY = "INSERT INTO USER_CATEGORY(name, sort, secret) VALUES(?, ?, ?);"

            MAX_CATEGORY_ID = "SELECT max(category_id) as category_id FROM USER_CATEGORY;"

            UPDATE_NOTE_NAME_AND_BADGE_COUNT = "UPDATE USER_NOTE SET name=?, badge_count=? WHERE note_id=?;"

            UPDATE_CATEGORY_NAME = "UPDATE USER_CATEGORY SET name=? WHERE category_id=?;"

            NOTE_SORT = "SELECT sort FROM USER_NOTE WHERE note_id = ?;"

            // Sets both sort and category_id, so one call moves a note to another category and
            // position. Other notes' sort values are left as they were.
            UPDATE_NOTE_ORDER = "UPDATE USER_NOTE SET sort=?, category_id=? WHERE note_id=?;"

            CATEGORY_SORT = "SELECT sort FROM USER_CATEGORY WHERE category_id = ?;"

            UPDATE_CATEGORY_ORDER = "UPDATE USER_CATEGORY SET sort=? WHERE category_id=?;"

            // Counts live non-secret notes without checking their category, so notes in a deleted
            // or secret category still count.
            NOTE_NUM = "SELECT count(note_id) as count FROM USER_NOTE where secret = 0 AND deleted = 0;"

            // Flags only the note row. Its USER_HUSEN rows are flagged separately by
            // LOGICAL_DELETE_HUSEN_NOTE.
            LOGICAL_DELETE_NOTE = "UPDATE USER_NOTE SET deleted = 1 WHERE note_id=?;"

            // Counts only timers at or after the bound time on live rows of the note, so repeating
            // timers with an earlier alert_time are left out. Bind note_id, then the time.
            GET_TIMER_COUNT_FROM_NOTE_ID =
                "SELECT count(B.serial) as count FROM USER_HUSEN A, USER_TIMER B WHERE A.note_id = ? AND B.alert_time >= ? AND A.serial = B.serial AND A.deleted = 0;"

            // Stamps update_time only on rows that were live. Rows deleted earlier keep their
            // original update_time and their place in the DELETED_HUSEN_LIST ordering.
            LOGICAL_DELETE_HUSEN_NOTE =
                "UPDATE USER_HUSEN SET deleted = 1, update_time = ? WHERE note_id=? AND deleted = 0;"

            CATEGORY_ID_FROM_NOTE_ID = "SELECT category_id, secret FROM USER_NOTE WHERE note_id = ?;"

            // Works like GOMIBAKO_CATEGORY one level down. count covers every USER_HUSEN row of
            // the note, deleted or not, and an unknown note_id gives count 0 with deleted NULL.
            GOMIBAKO_NOTE =
                "SELECT count(B.serial) as count, A.deleted as deleted FROM USER_NOTE A LEFT OUTER JOIN USER_HUSEN B ON A.note_id = B.note_id WHERE A.note_id = ?;"

            // Removes only the USER_NOTE row. USER_HUSEN, USER_PHOTO and USER_HUSEN_LIST rows with
            // this note_id are not touched here; DELETE_HUSEN_LIST clears the last of these.
            DELETE_NOTE = "DELETE FROM USER_NOTE WHERE note_id=?;"

            DELETE_HUSEN_LIST = "DELETE FROM USER_HUSEN_LIST WHERE note_id = ?;"

            GOMIBAKO_CATEGORY =
                "SELECT count(B.note_id) as count, A.deleted as deleted FROM USER_CATEGORY A LEFT OUTER JOIN USER_NOTE B ON A.category_id = B.category_id WHERE A.category_id = ?;"

            // Counts rows with this id that have deleted = 1. A result of 0 covers both a live
            // category and an unknown id.
            DELETED_CATEGORY_COUNT = "SELECT count(category_id) as count FROM USER_CATEGORY WHERE category_id = ? AND deleted = 1;"

            DELETE_CATEGORY = "DELETE FROM USER_CATEGORY WHERE category_id=?;"

            // Returns no row at all for an unknown category_id, rather than a secret value of 0.
            IS_SECRET_CATEGORY = "SELECT secret FROM USER_CATEGORY where category_id = ?;"

            CATEGORY_NUM = "SELECT count(category_id) as count FROM USER_CATEGORY where deleted = 0 and secret = 0"

            CATEGORY_NUM_SECRET = "SELECT count(category_id) as count FROM USER_CATEGORY where deleted = 0 and secret = 1"

            // Flags the category row alone. LOGICAL_DELETE_NOTE_WITH_CATEGORY_ID and
            // LOGICAL_DELETE_HUSEN_WITH_CATEGORY_ID flag its notes and their USER_HUSEN rows.
            LOGICAL_DELETE_CATEGORY = "UPDATE USER_CATEGORY SET deleted = 1 WHERE category_id=?;"

            GET_TIMER_COUNT_FROM_CATEGORY_ID =
                "SELECT count(B.serial) as count FROM USER_HUSEN A, USER_TIMER B WHERE A.note_id in (SELECT note_id FROM USER_NOTE WHERE category_id = ?) AND B.alert_time >= ? AND A.serial = B.serial AND A.deleted = 0;"

            // Finds notes through USER_NOTE by category_id only, so it matches the same rows
            // whether it runs before or after LOGICAL_DELETE_NOTE_WITH_CATEGORY_ID, which changes
            // only the deleted flag. Unlike LOGICAL_DELETE_HUSEN_NOTE, it leaves update_time alone
            // and also rewrites rows that are already deleted.
            LOGICAL_DELETE_HUSEN_WITH_CATEGORY_ID =
                "UPDATE USER_HUSEN SET deleted = 1 WHERE note_id in (SELECT note_id FROM USER_NOTE WHERE category_id = ?);"

            LOGICAL_DELETE_NOTE_WITH_CATEGORY_ID = "UPDATE USER_NOTE SET deleted = 1 WHERE category_id=?;"

            // Returns every note of the category, including deleted and secret ones.
            NOTE_ID_FROM_CATEGORY_ID = "SELECT note_id FROM USER_NOTE WHERE category_id = ?;"

            UPDATE_NOTE_FAVORITE = "UPDATE USER_NOTE SET favorite=? WHERE note_id=?;"

            DELETE_SECRET_CATEGORY = "DELETE FROM USER_CATEGORY WHERE secret = 1;"

            DELETE_SECRET_HUSEN = "DELETE FROM USER_HUSEN WHERE " +
                    "note_id IN (SELECT note_id FROM USER_NOTE WHERE secret = 1);"

            SECRET_NOTE_ID = "SELECT note_id FROM USER_NOTE WHERE secret = 1;"

            // Run after DELETE_SECRET_HUSEN, whose subquery reads these rows. Notes with secret =
            // 1 are removed regardless of their category's secret flag.
            DELETE_SECRET_NOTE = "DELETE FROM USER_NOTE WHERE secret = 1;"

            INSERT_NEW_SECRET_CATEGORY = "INSERT INTO USER_CATEGORY(name, secret) VALUES('secret', 1);"

            INSERT_NEW_SECRET_NOTE =
                "INSERT INTO USER_NOTE(category_id, name, secret) VALUES((SELECT category_id FROM " +
                        "USER_CATEGORY WHERE secret = 1 limit 1), 'secret note', 1);"

            NOTE_BY_NOTEID = "SELECT * FROM USER_NOTE WHERE note_id = ?;"

            DUPLICATE_NOTE =
                "INSERT INTO USER_NOTE(category_id, name, sort, bg_no, last_page, badge_count, bg_type, bg_fix, favorite, secret) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"

            // Includes deleted and secret notes, ordered by sort.
            NOTE_BY_CATEGORYID = "SELECT * FROM USER_NOTE WHERE category_id = ? ORDER BY sort;"

            HUSEN = "SELECT page, note_id, serial, text, bg_no, bg_type, bg_name, text_color, text_size, x, y, width, checked FROM USER_HUSEN " +
                    "WHERE serial = ?;"

            // The IN list holds a single placeholder, so as written it matches rows whose serial
            // equals the one bound value. Matching rows come back ordered by y, and deleted rows
            // are not filtered.
            HUSENS_SORTED_BY_Y =
                "SELECT page, note_id, serial, text, bg_no, bg_type, bg_name, text_color, text_size, x, y, width, checked FROM USER_HUSEN " +
                        "WHERE serial in (?) order by y ASC;"

            UPDATE_NOTE_LAST_PAGE = "UPDATE USER_NOTE SET last_page=? WHERE note_id=?;"

            // Left-joins USER_TIMER so that rows without a timer still appear, with alert_time 0,
            // repeat_type 0 and an empty alarm_name from the COALESCE defaults. A row with several
            // timer rows appears once per timer. There is no ORDER BY. Bind note_id, then page.
            HUSEN_LIST =
                "SELECT " +
                        "A.page, A.depth, A.depth_update_time, " +
                        "COALESCE(B.alert_time, 0) as alert_time, " +
                        "COALESCE(B.repeat_type, 0) as repeat_type, " +
                        "COALESCE(B.alarm_name, '') as alarm_name, " +
                        "A.serial, A.text, A.bg_no, A.bg_name, A.bg_type, A.text_color, A.text_size, A.x, A.y, A.width, A.checked, " +
                        "A.create_time, A.update_time " +
                        "FROM USER_HUSEN A " +
                        "LEFT OUTER JOIN USER_TIMER B ON A.serial = B.serial " +
                        "WHERE A.deleted = 0 AND A.note_id = ? AND A.page = ?;"

            // Sets an absolute page for one serial, ignoring the deleted flag.
            // UPDATE_HUSENS_FOR_ADJUST below sets page and y together in the same way.
            UPDATE_HUSENS_FOR_SLIDE = "UPDATE USER_HUSEN SET page=? WHERE serial=?;"

            UPDATE_HUSENS_FOR_ADJUST = "UPDATE USER_HUSEN SET page=?, y=? WHERE serial=?;"

            // Returns live rows across all notes, grouped by note_id and ordered within each note
            // by page, then y.
            SELECT_ALL_HUSEN_FOR_RESTORE =
                "SELECT serial, note_id, y, page FROM USER_HUSEN WHERE deleted = 0 ORDER BY note_id, page ASC, y ASC;"

            SELECT_USING_HUSEN =
                "SELECT DISTINCT(bg_name) as bg_name FROM USER_HUSEN_LIST WHERE bg_type = 'user' AND note_id != ? ORDER BY note_id DESC, sort;"

            SELECT_USER_ADDED_HUSEN_WITHOUT_MYHUSEN = "SELECT path FROM USER_ADDED_HUSEN WHERE path not in " +
                    "(SELECT path FROM USER_IMG_HUSEN) ORDER BY create_time DESC;"

            // Lists every USER_IMG_HUSEN row, newest create_time first. added_path holds the
            // matching USER_ADDED_HUSEN path, or an empty string when there is none. A path that
            // occurs several times in USER_ADDED_HUSEN repeats the image row once per match.
            SELECT_USER_IMG_HUSEN_LIST =
                "SELECT A.path, A.server_path, A.uploaded, A.create_time, A.server_id, COALESCE(B.path, '') as added_path " +
                        "FROM USER_IMG_HUSEN A LEFT OUTER JOIN USER_ADDED_HUSEN B " +
                        "ON (A.path = B.path)  ORDER BY A.create_time DESC;"

            SET_USER_IMG_HUSEN =
                "UPDATE USER_IMG_HUSEN SET path = ? WHERE id = ?;"

            DELETE_USER_IMG_HUSEN_WITH_ID =
                "DELETE FROM USER_IMG_HUSEN WHERE id = ?;"

            // Inserts a row holding only create_time. SET_USER_IMG_HUSEN later fills in its path
            // by id, and DELETE_USER_IMG_HUSEN_WITH_ID removes it by id.
            INSERT_PRE_USER_IMG_HUSEN =
                "INSERT INTO USER_IMG_HUSEN(create_time) VALUES(?);"

            SELECT_MAX_USER_IMG_HUSEN_ID =
                "SELECT COALESCE(max(id), 0) as max FROM USER_IMG_HUSEN;"

            // Bind the serial, the time and the text to compare, in that order. Only the
            // USER_TIMER alert_time is checked against the time; repeat_type is not considered.
            GET_TIMER_COUNT_FROM_SERIAL_AND_TEXT =
                "SELECT count(A.serial) as count FROM USER_TIMER A, USER_HUSEN B WHERE A.serial = B.serial " +
                        "AND A.serial = ? AND A.alert_time >= ? AND B.text <> ?;"

            // Takes fifteen placeholders: the fourteen values in the listed order, then serial.
            // UPDATE_HUSEN_NO_CHANGE_UPDATE_TIME below is the same statement without update_time,
            // so it takes fourteen. Binding one value list to both statements shifts every value
            // after page by one.
            UPDATE_HUSEN =
                "UPDATE USER_HUSEN SET note_id=?, text=?, bg_type=?, bg_no=?, bg_name=?, " +
                        "text_color=?, text_size=?, x=?, y=?, width=?, page=?, update_time=?," +
                        "depth=?,depth_update_time=? WHERE serial=?;"

            UPDATE_HUSEN_NO_CHANGE_UPDATE_TIME =
                "UPDATE USER_HUSEN SET note_id=?, text=?, bg_type=?, bg_no=?, bg_name=?, " +
                        "text_color=?, text_size=?, x=?, y=?, width=?, page=?, depth=?, depth_update_time=? WHERE serial=?;"

            // Bind update_time first, then serial. The stamped time drives the newest-first order
            // of DELETED_HUSEN_LIST, and the row's timers are kept.
            LOGICAL_DELETE_HUSEN = "UPDATE USER_HUSEN SET deleted = 1, update_time = ? WHERE serial=?;"

            COUNT_USER_ADDED_HUSEN = "SELECT count(path) as count FROM USER_ADDED_HUSEN WHERE path = ?;"

            INSERT_USER_ADDED_HUSEN = "INSERT INTO USER_ADDED_HUSEN(path, create_time) VALUES(?, ?);"

            // Returns a count, which is 0 when the id was never added with INSERT_USER_ADDED_IMG.
            SELECT_USER_ADDED_IMG = "SELECT count(id) as count FROM USER_ADDED_IMG WHERE id = ?;"

            INSERT_USER_ADDED_IMG = "INSERT INTO USER_ADDED_IMG(id) VALUES(?);"

            // DELETE_USER_ADDED_HUSEN and DELETE_USER_IMG_HUSEN both match by path, so every row
            // sharing the path in the named table is removed while the other table is left
            // unchanged.
            DELETE_USER_ADDED_HUSEN = "DELETE FROM USER_ADDED_HUSEN WHERE path = ?;"

            DELETE_USER_IMG_HUSEN = "DELETE FROM USER_IMG_HUSEN WHERE path = ?;"

            // Orders by the sort value set through UPDATE_USER_ADDED_HUSEN, then newest
            // create_time among rows with equal sort.
            SELECT_USER_ADDED_HUSEN = "SELECT path FROM USER_ADDED_HUSEN ORDER BY sort ASC, create_time DESC;"

            // Returns only text, checked and page for the live rows of one note, in page order,
            // then y order.
            ALL_HUSEN_LIST = "SELECT text, checked, page FROM USER_HUSEN WHERE deleted = 0 AND note_id = ? ORDER BY page asc, y asc;"

            UPDATE_HUSEN_CHECKED = "UPDATE USER_HUSEN SET checked=? WHERE serial=?;"

            // Returns one row holding NULL, rather than no row, when the note has no live
            // USER_HUSEN rows.
            SELECT_MAX_PAGE = "SELECT MAX(page) as max_page FROM USER_HUSEN WHERE note_id = ? AND deleted = 0;"

            INSERT_SLIDE_HUSENS = "UPDATE USER_HUSEN SET page=page+1 WHERE note_id=? AND deleted=0 AND page >= ?;"

            GET_USER_HUSEN_BY_NOTE_ID = "SELECT * FROM USER_HUSEN WHERE note_id = ? AND deleted = 0;"

            INSERT_HUSEN_FULL =
                "INSERT INTO USER_HUSEN(note_id, text, width, bg_type, bg_no, bg_name, text_color, text_size, x, y, page, create_time, update_time, checked, depth, depth_update_time) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"

            DELETE_PAGE = "UPDATE USER_HUSEN SET deleted=1 WHERE note_id=? AND deleted=0 AND page = ?;"

            // Closes the gap left by DELETE_PAGE by moving live rows after the given page down
            // one. Example: after flagging page 1 of live pages 0 to 3, the rows on pages 2 and 3
            // move to 1 and 2. Flagged rows keep their page number.
            SLIDE_HUSENS = "UPDATE USER_HUSEN SET page=page-1 WHERE note_id=? AND deleted=0 AND page > ?;"

            // UPDATE_USER_PHOTO_OF_NOTE_ID and UPDATE_USER_HUSEN_OF_NOTE_ID each move one row to
            // another note while keeping its page, so the row lands on the same page number in the
            // target note.
            UPDATE_USER_PHOTO_OF_NOTE_ID = "UPDATE USER_PHOTO SET note_id=? WHERE photo_id=?;"

            UPDATE_USER_HUSEN_OF_NOTE_ID = "UPDATE USER_HUSEN SET note_id=? WHERE serial=?;"

            UPDATE_USER_ADDED_HUSEN = "UPDATE USER_ADDED_HUSEN SET sort=? WHERE path=?;"

            GET_TIMER = "SELECT alert_time, timer_id FROM USER_TIMER where serial = ?;"

            // Lists pending timers of live rows: alert_time at or after the bound time, or any
            // non-zero repeat_type. A timer whose USER_HUSEN row is flagged deleted drops out
            // while the timer row itself remains. The inner join also leaves out timers whose
            // serial has no USER_HUSEN row.
            GET_TIMER_LIST = "SELECT B.text as text, B.serial as serial, A.alert_time as alert_time, " +
                    "A.repeat_type as repeat_type, A.alarm_name as alarm_name " +
                    "FROM USER_TIMER A, USER_HUSEN B WHERE B.deleted = 0 AND A.serial = B.serial AND " +
                    "(A.alert_time >= ? OR A.repeat_type != 0);"

            INSERT_TIMER = "INSERT INTO USER_TIMER(serial, alert_time, repeat_type, alarm_name) VALUES(?, ?, ?, ?);"

            // Keyed by timer_id as returned by GET_TIMER; the serial cannot be changed here.
            UPDATE_TIMER =
                "UPDATE USER_TIMER SET alert_time = ?, repeat_type = ?, " +
                        "alarm_name = ? WHERE timer_id = ?;"

            // Removes every timer of one serial, whereas DELETE_GARBAGE_TIMERS removes the timers
            // of all vanished serials at once.
            DELETE_HUSEN_TIMERS = "DELETE FROM USER_TIMER WHERE serial = ?;"
        }
    }
}
