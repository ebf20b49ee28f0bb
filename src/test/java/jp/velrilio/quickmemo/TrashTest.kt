/*
 * Exercises the trash screens end to end on Robolectric. Tests seed USER_HUSEN rows through
 * ScreenSupport and db(), then move them to the trash with the same LOGICAL_DELETE_HUSEN update
 * the canvas uses. They open GomibakoActivity from the canvas settings or directly, and check both
 * the list rows and the deleted columns read back by raw SQL. onDetail does the
 * startActivityForResult round trip to the detail screen by hand, because Robolectric never
 * delivers a finished activity's result itself.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.widget.ListView
import androidx.core.view.children
import jp.velrilio.quickmemo.ScreenSupport.addHusen
import jp.velrilio.quickmemo.ScreenSupport.db
import jp.velrilio.quickmemo.ScreenSupport.query
import jp.velrilio.quickmemo.ScreenSupport.texts
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.setting.gomibako.GomibakoActivity
import jp.velrilio.quickmemo.view.setting.gomibako.GomibakoDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** S2: the trash reached from the settings' trash row, and the purge and lock rules under it. */
@RunWith(RobolectricTestRunner::class)
class TrashTest {
    @Before
    fun setUp() {
        // Must run before any screen opens, so no instance or broadcast receiver from an earlier
        // test is reused.
        TestSupport.resetSingletons()
    }

    private val context get() = ScreenSupport.context

    /** Puts husen [serial] in the trash as the canvas's delete does (LOGICAL_DELETE_HUSEN). */
    private fun trash(serial: Int, at: Long = System.currentTimeMillis() / 1000) =
        db().update(SQL.LOGICAL_DELETE_HUSEN, arrayOf(at, serial))

    /**
     * These helpers return one entry per matching row, so an empty list means the row is gone, and
     * [0L] or [1L] gives its flag.
     */
    private fun deleted(serial: Int) = query("SELECT deleted FROM USER_HUSEN WHERE serial = ?", serial).map { it["deleted"] }

    private fun trashedTexts() = query("SELECT text FROM USER_HUSEN WHERE deleted = 1 ORDER BY update_time DESC").map { it["text"] }

    private fun noteDeleted(noteId: Int) = query("SELECT deleted FROM USER_NOTE WHERE note_id = ?", noteId).map { it["deleted"] }

    private fun categoryDeleted(categoryId: Int) = query("SELECT deleted FROM USER_CATEGORY WHERE category_id = ?", categoryId).map { it["deleted"] }

    private fun list(trash: Activity) = trash.findViewById<ListView>(R.id.gomibakoList)

    /** Taps the trash row [text], runs [act] on the detail screen, then hands its result back to the trash. */
    private fun onDetail(trash: Activity, text: String, act: (Activity) -> Unit) {
        ScreenSupport.tapRow(list(trash), text, R.id.husenText)
        // tapRow opens the detail for a result; the intent is read back from the trash's shadow
        // and the detail is built from it.
        val started = shadowOf(trash).nextStartedActivityForResult.intent
        val detail = ScreenSupport.followIntent<Activity>(started)
        act(detail)
        assertTrue(detail.isFinishing)
        // Hands the detail's result code and intent to the trash's onActivityResult, which
        // Robolectric would not do unprompted.
        shadowOf(trash).receiveResult(started, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        ScreenSupport.settle()
    }

    @Test
    fun restoringAHusenPutsItBackOnTheCanvasWithItsAlarm() {
        val serial = addHusen(1, "call mum", 0)
        val alarm = System.currentTimeMillis() / 1000 + 3600
        db().setTimer(alarm, "", 0, serial)
        trash(serial)
        val main = ScreenSupport.openCanvas()
        val trash = ScreenSupport.openSettingRow<GomibakoActivity>(main, R.string.settingRowGomibako)
        // Each row gives two texts: the husen's, then 'note', its note's name.
        assertEquals(listOf("call mum", "note"), texts(list(trash)))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        assertEquals(0, alarms.scheduledAlarms.size)

        onDetail(trash, "call mum") { TestSupport.tap(it.findViewById(R.id.recoverBtn)) }
        assertEquals(listOf(0L), deleted(serial))
        // The trigger is the timer floored to a whole minute, in ms: a timer at 1000000125 s gives
        // 16666668 × 60000 = 1000000080000.
        assertEquals(listOf(alarm / 60 * 60_000), alarms.scheduledAlarms.map { it.triggerAtTime })
        assertEquals("call mum", ScreenSupport.canvasHusen(main, serial).text)
        assertEquals(emptyList<String>(), texts(list(trash)))
    }

    @Test
    fun restoringOntoThePageLeftOfTheFirstReloadsThatPage() {
        val serial = addHusen(1, "far left", 9)
        trash(serial)
        val main = ScreenSupport.openCanvas()
        // The index of the last page, pinned at 9 below, where the husen sits; the test name
        // places it left of the first page.
        val last = PropertyDirector.getInstance(context).maxPage - 1
        // Opens the detail directly with the trashed row as its extra; single() throws unless
        // exactly one husen is in the trash.
        val detail = ScreenSupport.followIntent<Activity>(Intent(context, GomibakoDetailActivity::class.java)
            .putExtra("gomibakoDAO", db().getDeletedHusen().single()))
        TestSupport.tap(detail.findViewById(R.id.recoverBtn))
        assertEquals(9, last)
        // The husen must show on page 9 of the canvas that is already open, so restoring reloads
        // that page there.
        assertEquals(listOf(serial), main.canvasViews[last].children.filterIsInstance<Husen>().map { it.serial }.toList())
    }

    @Test
    fun deletingOneThenAllEmptiesTheTrash() {
        // at is in seconds and fixes the order, later first: times 100, 200 and 300 list memo,
        // draft, old list.
        for ((text, at) in listOf("old list" to 100L, "draft" to 200L, "memo" to 300L)) trash(addHusen(1, text, 0), at)
        val trash = ScreenSupport.openSettingRow<GomibakoActivity>(ScreenSupport.openCanvas(), R.string.settingRowGomibako)
        assertEquals(listOf("memo", "note", "draft", "note", "old list", "note"), texts(list(trash)))

        onDetail(trash, "draft") {
            TestSupport.tap(it.findViewById(R.id.deleteBtn))
            ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        }
        assertEquals(listOf("memo", "old list"), trashedTexts())
        assertEquals(listOf("memo", "note", "old list", "note"), texts(list(trash)))

        ScreenSupport.clickMenu(trash, R.id.deletaAllBtn)
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), trashedTexts())
        assertEquals(emptyList<String>(), texts(list(trash)))
        assertEquals(listOf(0L), noteDeleted(1))
    }

    @Test
    fun deletedNotesAndCategoriesLeaveTheirHusensInTheTrashUntilTheLastGoes() {
        val now = System.currentTimeMillis() / 1000
        val work = db().addNote(1, "Work", false)
        val w = addHusen(work, "w", 0)
        val trip = db().addCategory("Trip", false)
        val plan = db().addNote(trip, "Plan", false)
        // Deleting a category keeps its husens' update_time, so they sort by their last edit.
        addHusen(plan, "t", 0, created = now - 100)
        val empty = db().addNote(1, "Empty", false)
        val unused = db().addCategory("Unused", false)
        // work and trip each keep a husen, trip through plan; empty and unused hold none.
        db().deleteNote(work)
        db().deleteCategory(trip)
        db().deleteNote(empty)
        db().deleteCategory(unused)
        // Empty ones vanish at once, while those with husens stay flagged and send their husens to
        // the trash with the note name.
        assertEquals(listOf("w Work", "t Plan"), db().getDeletedHusen().map { "${it.text} ${it.nname}" })
        assertEquals(listOf(1L), noteDeleted(work))
        assertEquals(emptyList<Any>(), noteDeleted(empty))
        assertEquals(emptyList<Any>(), categoryDeleted(unused))

        // Purging the last husen of work also drops its flagged note row.
        db().physicalDeleteHusen(w)
        assertEquals(emptyList<Any>(), noteDeleted(work))
        val t = db().getDeletedHusen().single()
        // Restoring a husen also revives its flagged note and category.
        db().recoverFromGomibako(t.serial, t.note_id, t.category_id)
        assertEquals(listOf(0L), noteDeleted(plan))
        assertEquals(listOf(0L), categoryDeleted(trip))
    }

    @Test
    fun purgingKeepsLiveNotesAndCategories() {
        // The first category goes to the trash with a husen, so its rows and its note's stay.
        addHusen(1, "first", 0)
        // Category 1 stays in the trash with its husen; purging h must still leave the live note
        // home untouched.
        db().deleteCategory(1)
        val trip = db().addCategory("Trip", false)
        val home = db().addNote(trip, "Home", false)
        val h = addHusen(home, "h", 0)
        trash(h)
        db().physicalDeleteHusen(h)
        assertEquals(listOf(0L), noteDeleted(home))
        val spare = db().addCategory("Spare", false)
        // spare stays live even though its only note was deleted while empty.
        db().deleteNote(db().addNote(spare, "Idle", false))
        assertEquals(listOf(0L), categoryDeleted(spare))
    }

    @Test
    fun lockedTrashHidesAndKeepsSecretNotesHusens() {
        trash(addHusen(2, "pin 1234", 0), 200)
        trash(addHusen(1, "groceries", 0), 100)
        // Launched without unlocking, so the trash is locked and the husen of note 2 is hidden.
        val locked = TestSupport.launch(GomibakoActivity::class.java).get()
        assertEquals(listOf("groceries", "note"), texts(list(locked)))
        ScreenSupport.clickMenu(locked, R.id.deletaAllBtn)
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        // Delete-all purges only the husens the locked list shows; the hidden one stays.
        assertEquals(listOf("pin 1234"), trashedTexts())

        PropertyDirector.getInstance(context).isLocked = false
        val unlocked = TestSupport.launch(GomibakoActivity::class.java).get()
        assertEquals(listOf("pin 1234", "secret note"), texts(list(unlocked)))
    }
}
