/*
 * Drives the note list that the canvas's folder button opens, under Robolectric, and checks both
 * what it shows and what it writes to the database and to PropertyDirector. Each test seeds notes
 * and husen through db() and addHusen, opens the list through ScreenSupport, and taps rows, tabs,
 * menus and dialogs. It then reads back either the texts of the visible rows or raw rows from
 * USER_NOTE and USER_HUSEN. Results meant for a calling activity are handed over by hand with
 * receiveResult, and the caller is then idled so it can apply them. setUp calls resetSingletons
 * before every test, so the getInstance lookups start afresh.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.view.note.EditNoteCellFragment
import android.widget.ExpandableListView
import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.velrilio.quickmemo.view.setting.passcode.PasscodeActivity
import jp.velrilio.quickmemo.ScreenSupport.addHusen
import jp.velrilio.quickmemo.ScreenSupport.db
import jp.velrilio.quickmemo.ScreenSupport.followIntent
import jp.velrilio.quickmemo.ScreenSupport.row
import jp.velrilio.quickmemo.ScreenSupport.tapRow
import jp.velrilio.quickmemo.ScreenSupport.texts
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.view.note.NoteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** N1-N6: the note list reached from the canvas's folder button. */
@RunWith(RobolectricTestRunner::class)
class NoteListTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
    }

    /**
     * This is a getter rather than a stored value, so each read calls getInstance again and sees
     * the instance that exists after resetSingletons.
     */
    private val pd get() = PropertyDirector.getInstance(ScreenSupport.context)

    @Test
    fun folderButtonListsNotesByCategoryAndPicksOne() {
        // Category 1 is the one that already holds the seeded "note", so Work joins it.
        val work = db().addNote(1, "Work", false)
        addHusen(work, "a", 0)
        addHusen(work, "b", 1)
        val main = ScreenSupport.openCanvas()

        TestSupport.tap(main.findViewById(R.id.folderbtn))
        val started = shadowOf(main).nextStartedActivityForResult
        val notes = followIntent<NoteActivity>(started.intent)
        val list = notes.findViewById<ExpandableListView>(R.id.expandableList)
        // A header's number counts its notes (Work plus the seeded "note" gives 2), while a note
        // row's number counts its husen (a and b give 2).
        assertEquals(listOf("category", "2"), texts(row(list, "category")))
        assertEquals(listOf("Work", "2"), texts(row(list, "Work")))

        // Tapping the header collapses it and writes its ID "1" to closedCategoryIDs, which hides
        // Work. A second tap expands it again and empties the string.
        tapRow(list, "category")
        assertEquals("1", pd.closedCategoryIDs)
        assertFalse(texts(list).contains("Work"))
        tapRow(list, "category")
        assertEquals("", pd.closedCategoryIDs)

        // Picking a note finishes the list with RESULT_OK and stores the note's id in pd.noteId
        // before the canvas ever sees the result.
        tapRow(list, "Work")
        assertTrue(notes.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(notes).resultCode)
        assertEquals(work, pd.noteId)
        // Under Robolectric a result reaches the caller only when it is delivered this way, and
        // idling afterwards lets the canvas load the note so that currentNoteName changes.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(notes).resultIntent)
        TestSupport.idle()
        assertEquals("Work", pd.currentNoteName)
    }

    /** The note list as the folder button opens it. */
    private fun openNoteList(): Pair<MainActivity, NoteActivity> {
        val main = ScreenSupport.openCanvas()
        TestSupport.tap(main.findViewById(R.id.folderbtn))
        return main to ScreenSupport.follow(main)
    }

    private fun list(notes: NoteActivity) = notes.findViewById<ExpandableListView>(R.id.expandableList)

    private fun tab(notes: NoteActivity, itemId: Int) {
        // The tab's item view is looked up inside the BottomNavigationView, and settle lets the
        // list reload for the new tab before the caller reads it.
        TestSupport.tap(notes.findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById(itemId))
        ScreenSupport.settle()
    }

    @Test
    fun starMakesAFavouriteThatTheFavouriteTabLists() {
        val work = db().addNote(1, "Work", false)
        val (_, notes) = openNoteList()

        TestSupport.tap(row(list(notes), "Work").findViewById(R.id.favoriteBtn))
        // The favorite column comes back from query as a Long, hence 1L and 0L rather than Int
        // values.
        assertEquals(1L, favourite(work))
        // Only Work's star shows as selected; the seeded "note" stays unstarred.
        assertEquals(listOf(true, false), listOf("Work", "note").map { TestSupport.showsSelected(row(list(notes), it).findViewById(R.id.favoriteBtn)) })
        tab(notes, R.id.tabFavorite)
        // The favourite tab lists only starred notes under their category, so the header count
        // drops to 1.
        assertEquals(listOf("category", "1", "Work", "0"), texts(list(notes)))

        TestSupport.tap(row(list(notes), "Work").findViewById(R.id.favoriteBtn))
        assertEquals(0L, favourite(work))
        // Switching tabs away and back reloads the favourite tab; with no favourites left, even
        // the category header is gone.
        tab(notes, R.id.tabNote)
        tab(notes, R.id.tabFavorite)
        assertEquals(emptyList<String>(), texts(list(notes)))
    }

    @Test
    fun keyTabAsksForANewPasscodeThenShowsSecretNotes() {
        val (_, notes) = openNoteList()

        // With no passcode stored yet, the key tab first asks through a dialog, and its positive
        // answer starts PasscodeActivity for a result.
        tab(notes, R.id.tabKey)
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        val started = shadowOf(notes).nextStartedActivityForResult
        val passcode = ScreenSupport.followIntent<PasscodeActivity>(started.intent)
        // The code is typed twice, as entry and confirmation, and the closing dialog then finishes
        // the screen with the code saved to the database.
        ScreenSupport.typePasscode(passcode, "1234")
        ScreenSupport.typePasscode(passcode, "1234")
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(passcode.isFinishing)
        assertEquals("1234", db().getPasscode())

        // Once the result is delivered, the list shows the secret category with its one note and
        // the list is left unlocked.
        shadowOf(notes).receiveResult(started.intent, shadowOf(passcode).resultCode, shadowOf(passcode).resultIntent)
        ScreenSupport.settle()
        assertEquals(listOf("secret", "1", "secret note", "0"), texts(list(notes)))
        assertFalse(pd.isLocked)
    }

    @Test
    fun searchFindsHusenTextAndOpensItsNoteAtItsPage() {
        val work = db().addNote(1, "Work", false)
        addHusen(work, "buy milk", 3)
        addHusen(work, "call bank", 0)
        val (main, notes) = openNoteList()
        // The intent kept here is used later to deliver the search pick back to the canvas; error
        // fails the test at once if no activity was started for a result.
        val started = shadowOf(main).nextStartedActivityForResult ?: error("no note list")

        ScreenSupport.clickMenu(notes, R.id.menu_search)
        // search_src_text is AppCompat's own SearchView text field, so setting text on it runs the
        // search.
        notes.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("milk")
        ScreenSupport.settle()
        val results = notes.findViewById<ListView>(R.id.searchResultList)
        // Only the husen containing "milk" matches, and each hit shows its text plus a line naming
        // its note and that note's category.
        assertEquals(listOf("buy milk", "Work (category)"), texts(results))

        ScreenSupport.tapRow(results, "buy milk")
        // The result carries the husen's page, 3, under last_page, which the canvas later stores
        // as pd.lastPage.
        assertEquals(3, shadowOf(notes).resultIntent.getIntExtra("last_page", -1))
        shadowOf(main).receiveResult(started.intent, shadowOf(notes).resultCode, shadowOf(notes).resultIntent)
        TestSupport.idle()
        assertEquals(work, pd.noteId)
        assertEquals(3, pd.lastPage)
    }

    /**
     * Only the first row is read, so the note must exist or indexing [0] throws.
     */
    private fun favourite(noteId: Int) = ScreenSupport.query("SELECT favorite FROM USER_NOTE WHERE note_id = ?", noteId)[0]["favorite"]

    /**
     * Lists the names of notes that are neither deleted nor secret, in category then sort order,
     * which is the order the edit list writes.
     */
    private fun liveNotes() = ScreenSupport.query("SELECT name FROM USER_NOTE WHERE deleted = 0 AND secret = 0 ORDER BY category_id, sort").map { it["name"] }

    private fun editRow(notes: NoteActivity, name: String): View {
        val rows = notes.findViewById<RecyclerView>(R.id.editNoteList)
        // single fails when no attached child shows the name, or when more than one does; only
        // rows the RecyclerView has currently laid out are searched.
        return (0 until rows.childCount).map { rows.getChildAt(it) }.single { it.findViewById<TextView>(R.id.editNoteName).text == name }
    }

    @Test
    fun editModeAddsRenamesReordersAndDeletesNotes() {
        db().addNote(1, "Work", false)
        val (_, notes) = openNoteList()
        ScreenSupport.clickMenu(notes, R.id.editNoteListBtn)
        val rows = notes.findViewById<RecyclerView>(R.id.editNoteList)
        // The row's own colour (gold for a category) shows through its foreground.
        assertEquals(null, editRow(notes, "category").findViewById<View>(R.id.foregroundView).background)

        // The category's right-side button adds a new note, which takes the top sort position
        // ahead of Work and note.
        ScreenSupport.tapWithin(rows, editRow(notes, "category").findViewById(R.id.rightSideBtn))
        val newName = notes.getString(R.string.newnote)
        assertEquals(listOf(newName, "Work", "note"), liveNotes())
        // Tapping the name opens an EditNoteCellFragment; appending a newline ends the edit and
        // stores the typed name.
        ScreenSupport.tapWithin(rows, editRow(notes, newName).findViewById(R.id.editNoteName))
        val cell = notes.supportFragmentManager.fragments.filterIsInstance<EditNoteCellFragment>().single()
        cell.editText.setText("Plans")
        cell.editText.append("\n")
        ScreenSupport.settle()
        assertEquals(listOf("Plans", "Work", "note"), liveNotes())

        val handle = editRow(notes, "note").findViewById<View>(R.id.rightSideBtn)
        // Dragging the handle up by 2.2 row heights carries "note" past Plans and Work, and the
        // new order is written to sort straight away.
        ScreenSupport.dragWithin(rows, handle, 0f, -2.2f * editRow(notes, "note").height)
        assertEquals(listOf("note", "Plans", "Work"), liveNotes())

        val work = editRow(notes, "Work")
        // A left swipe of 0.8 of the row width asks whether to delete; confirming marks Work
        // deleted, so it drops out of liveNotes.
        ScreenSupport.dragWithin(rows, work, -0.8f * work.width, 0f)
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("note", "Plans"), liveNotes())

        // Saving leaves edit mode and rebuilds the expandable list from the stored order, with
        // header count 2 and each note at 0 husen.
        ScreenSupport.clickMenu(notes, R.id.saveNoteListBtn)
        assertEquals(listOf("category", "2", "note", "0", "Plans", "0"), texts(list(notes)))
    }

    @Test
    fun editModeKeepsTheBarAndTheTopRowAndBringsBackARefusedCategory() {
        val (_, notes) = openNoteList()
        ScreenSupport.clickMenu(notes, R.id.editNoteListBtn)
        // A positive height shows the bottom bar is still laid out while editing.
        assertTrue(notes.findViewById<View>(R.id.bottomNavigation).height > 0)
        val rows = notes.findViewById<RecyclerView>(R.id.editNoteList)

        // A note dragged above the first category stays below it (one gesture: held at the top
        // edge, the list tries to scroll on every frame).
        val note = editRow(notes, "note")
        val (x, y) = ScreenSupport.centreIn(rows, note.findViewById(R.id.rightSideBtn))
        // The drag is sent as twelve steps of a single gesture, so the list sees a continuous move
        // ending above its top row.
        TestSupport.drag(rows, x, y, x, y - 1.5f * note.height, steps = 12)
        TestSupport.tap(notes.findViewById(R.id.toggle1))
        ScreenSupport.settle()

        // The current note's category may not go: after the refusal its row slides back.
        ScreenSupport.dragWithin(rows, editRow(notes, "category"), -0.8f * rows.width, 0f)
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
        // A drawn frame places each row where the swipe left it.
        rows.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(rows.width, rows.height, android.graphics.Bitmap.Config.ARGB_8888)))
        // A translationX of 0 means the category row's foreground slid fully back after the
        // refusal.
        assertEquals(0f, editRow(notes, "category").findViewById<View>(R.id.foregroundView).translationX)
        // The add-category row is not swiped away; the gesture ends as its tap, which adds a category.
        val addRow = notes.getString(R.string.addCategoryRow)
        ScreenSupport.dragWithin(rows, editRow(notes, addRow), -0.8f * rows.width, 0f)
        // No confirm alert appears, so the swipe was not taken as a delete.
        assertFalse(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(0f, editRow(notes, addRow).findViewById<View>(R.id.foregroundView).translationX)

        ScreenSupport.clickMenu(notes, R.id.saveNoteListBtn)
        // The new category appears first and empty, while the original category and its note are
        // left unchanged.
        assertEquals(listOf(notes.getString(R.string.newcategory), "0", "category", "1", "note", "0"), texts(list(notes)))
    }

    @Test
    fun turningTheScreenWhileEditingShowsTheNoteListAgain() {
        val main = ScreenSupport.openCanvas()
        TestSupport.tap(main.findViewById(R.id.folderbtn))
        // The activity is built from the started intent under its own controller, so recreate can
        // stand for a screen turn.
        val controller = Robolectric.buildActivity(NoteActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        ScreenSupport.clickMenu(controller.get(), R.id.editNoteListBtn)

        // After recreation, the expandable list is shown again with the stored notes.
        controller.recreate()
        ScreenSupport.settle()
        assertEquals(listOf("category", "1", "note", "0"), texts(list(controller.get())))
    }

    private fun openSubscribedNoteList(): NoteActivity {
        val main = ScreenSupport.openCanvas()
        // The canvas is subscribed before the list opens, which the duplicate and merge tests
        // below rely on.
        ScreenSupport.subscribe(main)
        TestSupport.tap(main.findViewById(R.id.folderbtn))
        return ScreenSupport.follow<NoteActivity>(main)
    }

    /** Merges [tail] into [head] through the head's long-press menu, the note picker and the confirm alert. */
    private fun merge(notes: NoteActivity, head: String, tail: String) {
        ScreenSupport.longPressWithin(list(notes), row(list(notes), head))
        ScreenSupport.tapMenuEntry(notes.getString(R.string.merge))
        // The picker is started for a result, and its toolbar title proves that the merge flow,
        // not another chooser, opened it.
        val picker = shadowOf(notes).nextStartedActivityForResult
        val chooser = ScreenSupport.followIntent<Activity>(picker.intent)
        assertEquals(notes.getString(R.string.mergeTitle), chooser.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        ScreenSupport.tapRow(chooser.findViewById(R.id.noteList), tail)
        // The picked tail returns through receiveResult, and the last positive answer confirms the
        // merge alert.
        shadowOf(notes).receiveResult(picker.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        ScreenSupport.settle()
        ScreenSupport.answerDialog(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Each live husen is rendered as "text@page" in page order, so any shift of pages shows up in
     * the strings.
     */
    private fun husenPages(noteId: Int) =
        ScreenSupport.query("SELECT text, page FROM USER_HUSEN WHERE note_id = ? AND deleted = 0 ORDER BY page", noteId).map { "${it["text"]}@${it["page"]}" }

    @Test
    fun subscriberDuplicatesANoteAndMergesAnotherIntoIt() {
        val work = db().addNote(1, "Work", false)
        addHusen(work, "w0", 0)
        addHusen(work, "w1", 1)
        val home = db().addNote(1, "Home", false)
        addHusen(home, "h2", 2)
        val notes = openSubscribedNoteList()

        ScreenSupport.longPressWithin(list(notes), row(list(notes), "Work"))
        ScreenSupport.tapMenuEntry(notes.getString(R.string.duplicate))
        // The copy is named "Work copy", sits right after Work with the same husen count, and
        // raises the header count to 4.
        assertEquals(listOf("category", "4", "Home", "1", "Work", "2", "Work copy", "2", "note", "0"), texts(list(notes)))
        // The id is converted through toString because query does not return Int values.
        val copy = ScreenSupport.query("SELECT note_id FROM USER_NOTE WHERE name = 'Work copy'")[0]["note_id"].toString().toInt()
        assertEquals(listOf("w0@0", "w1@1"), husenPages(copy))

        merge(notes, "Home", "Work")
        // The tail's husen are placed after the head's last page: Home ends at 2, so Work's pages
        // 0 and 1 become 3 and 4, and Home's count becomes 3.
        assertEquals(listOf("h2@2", "w0@3", "w1@4"), husenPages(home))
        assertEquals(listOf("Home", "3"), texts(row(list(notes), "Home")))

        // A long press on a category header offers no menu.
        ScreenSupport.longPressWithin(list(notes), row(list(notes), "category"))
        // Every open window is searched, so a menu shown in any popup would still be caught.
        assertFalse(ScreenSupport.windowViews().flatMap { texts(it) }.contains(notes.getString(R.string.duplicate)))
    }

    @Test
    fun mergingAnotherCategorysNoteIntoAnEmptyNoteKeepsItsPagesAndCount() {
        val empty = db().addNote(1, "Empty", false)
        val trip = db().addNote(db().addCategory("Travel", false), "Trip", false)
        addHusen(trip, "t1", 1)
        addHusen(trip, "t3", 3)
        val notes = openSubscribedNoteList()

        merge(notes, "Empty", "Trip")
        // With the head empty, the tail's husen keep pages 1 and 3 without any shift, and the
        // count becomes 2.
        assertEquals(listOf("t1@1", "t3@3"), husenPages(empty))
        assertEquals(listOf("Empty", "2"), texts(row(list(notes), "Empty")))
    }
}
