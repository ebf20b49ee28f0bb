package jp.velrilio.quickmemo

import android.app.Activity
import android.widget.ExpandableListView
import jp.velrilio.quickmemo.ScreenSupport.db
import jp.velrilio.quickmemo.ScreenSupport.followIntent
import jp.velrilio.quickmemo.ScreenSupport.row
import jp.velrilio.quickmemo.ScreenSupport.tapRow
import jp.velrilio.quickmemo.ScreenSupport.texts
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.view.note.NoteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** N1-N6: the note list reached from the canvas's folder button. */
@RunWith(RobolectricTestRunner::class)
class NoteListTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
    }

    private val pd get() = PropertyDirector.getInstance(ScreenSupport.context)

    /** A husen row straight into the database (as the canvas saves one). */
    private fun addHusen(noteId: Int, text: String, page: Int) {
        val now = System.currentTimeMillis() / 1000
        db().update(SQL.INSERT_HUSEN_FULL, arrayOf(noteId, text, 200, "color", 0xFFFF00, "", 0, 16, 10, 10, page, now, now, 0, 1, now))
    }

    @Test
    fun folderButtonListsNotesByCategoryAndPicksOne() {
        val work = db().addNote(1, "Work", false)
        addHusen(work, "a", 0)
        addHusen(work, "b", 1)
        val main = ScreenSupport.openCanvas()

        TestSupport.tap(main.findViewById(R.id.folderbtn))
        val started = shadowOf(main).nextStartedActivityForResult
        val notes = followIntent<NoteActivity>(started.intent)
        val list = notes.findViewById<ExpandableListView>(R.id.expandableList)
        assertEquals(listOf("category", "2"), texts(row(list, "category")))
        assertEquals(listOf("Work", "2"), texts(row(list, "Work")))

        tapRow(list, "category")
        assertEquals("1", pd.closedCategoryIDs)
        assertFalse(texts(list).contains("Work"))
        tapRow(list, "category")
        assertEquals("", pd.closedCategoryIDs)

        tapRow(list, "Work")
        assertTrue(notes.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(notes).resultCode)
        assertEquals(work, pd.noteId)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(notes).resultIntent)
        TestSupport.idle()
        assertEquals("Work", pd.currentNoteName)
    }
}
