/*
 * Covers switching notes with the folder button and the passcode lock around the secret note.
 * Activities are driven through ActivityController, so the test sets the lifecycle order itself:
 * leaving the app is pause then stop, and coming back is restart. Results from NoteActivity and
 * PasscodeActivity are handed back with receiveResult. started() drains every intent the activity
 * started for a result, so each call must follow the action it checks, and later calls no longer
 * see those requests. Lock state is read from PropertyDirector (isLocked, displayedSecretNote,
 * currentNoteName) alongside the database.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.velrilio.quickmemo.ScreenSupport.answerDialog
import jp.velrilio.quickmemo.ScreenSupport.db
import jp.velrilio.quickmemo.ScreenSupport.texts
import jp.velrilio.quickmemo.ScreenSupport.typePasscode
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.view.note.NoteActivity
import jp.velrilio.quickmemo.view.setting.passcode.PasscodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/** C14 switching notes through the folder button, C15 the passcode asked on return, and the passcode screen's rules. */
@RunWith(RobolectricTestRunner::class)
class CanvasNoteLockTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    /**
     * A getter, so after resetSingletons each read returns the current instance.
     */
    private val pd get() = PropertyDirector.getInstance(ScreenSupport.context)

    /**
     * The note id these tests open as the secret note; once it is opened, its name reads "secret
     * note".
     */
    private val secretNote = 2

    /** MainActivity as the launcher starts it on a later launch (guide already seen). */
    private fun launchMain(): ActivityController<MainActivity> {
        // Unlike launchCanvas, this neither resets the broadcast manager nor sets touch mode.
        // setup runs create, start and resume.
        pd.displayedHelpAlert = true
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { TestSupport.idle() }
    }

    /** The user leaves the app: every shown activity stops. */
    private fun leave(vararg shown: ActivityController<*>) {
        // Pause comes before stop, and the idle afterwards lets the work posted while stopping
        // run.
        shown.forEach { it.pause().stop() }
        TestSupport.idle()
    }

    /** The last [screen] that [from] started for a result since the last look (the release-info screen comes unasked). */
    private fun started(from: Activity, screen: Class<*>): ShadowActivity.IntentForResult? =
        generateSequence { shadowOf(from).nextStartedActivityForResult }.lastOrNull { it.intent.component?.className == screen.name }

    /** The passcode screen [from] asked for, checked to be the enter-passcode type. */
    private fun askedPasscode(from: Activity): ShadowActivity.IntentForResult {
        // error() fails the test when no passcode screen was started.
        val asked = started(from, PasscodeActivity::class.java) ?: error("no passcode asked")
        // The request to enter an existing passcode carries the type set.
        assertEquals(PasscodeActivity.PASSCODE_TYPE.set, asked.intent.getSerializableExtra(Config.IntentKey.PASSCODE_TYPE.name))
        return asked
    }

    /**
     * Builds the keypad from the requested intent, as the system would start it.
     */
    private fun keypad(intent: Intent) = Robolectric.buildActivity(PasscodeActivity::class.java, intent).setup()
        .also { ScreenSupport.settle() }

    /**
     * The toolbar's image buttons, the up arrow among them; an empty list means there is no up
     * button.
     */
    private fun upButtons(activity: Activity) = ScreenSupport.findAll(activity.findViewById<Toolbar>(R.id.toolbar), ImageButton::class.java)

    private fun dialogMessage() = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun folderButtonLoadsTheChosenNoteAtItsLastPage() {
        // The Work note gets husens on pages 0 and 2. n0 stays on note 1, which is the note shown
        // at launch.
        val work = db().addNote(1, "Work", false)
        CanvasJobSupport.storeHusen("w0", 20, 120, page = 0, noteId = work)
        CanvasJobSupport.storeHusen("w2", 20, 120, page = 2, noteId = work)
        CanvasJobSupport.storeHusen("n0", 20, 120)
        // Last page 2 makes the chosen note open there rather than at page 0.
        db().updateLastPage(2, work)
        // Background type image, number 3, which is checked below against the first pixel of the
        // bg3 mipmap.
        db().update("UPDATE USER_NOTE SET bg_type = ?, bg_no = ? WHERE note_id = ?", arrayOf("image", 3, work))
        val main = CanvasJobSupport.launchCanvas()
        assertEquals(listOf("n0"), CanvasJobSupport.husensOnPage(main).map { it.text })

        TestSupport.tap(main.findViewById(R.id.folderbtn))
        // !! fails if the folder button did not ask NoteActivity for a result.
        val pick = started(main, NoteActivity::class.java)!!
        val notes = Robolectric.buildActivity(NoteActivity::class.java, pick.intent).setup().get()
        // What a tap on the note's row does (NoteListTest taps it).
        notes.onSelectedNote(work, null)
        // The note list's own result code and intent go back to the canvas.
        shadowOf(main).receiveResult(pick.intent, shadowOf(notes).resultCode, shadowOf(notes).resultIntent)
        TestSupport.idle()

        // The note opens at its stored last page, so only w2 is shown.
        assertEquals(2, main.getCurrentPage())
        assertEquals(listOf("w2"), CanvasJobSupport.husensOnPage(main).map { it.text })
        val bg3 = BitmapFactory.decodeResource(main.resources, R.mipmap.bg3).getPixel(0, 0)
        assertEquals(bg3, (main.bgViewCenter.background as BitmapDrawable).bitmap.getPixel(0, 0))
        // Switching notes shows the new note's name as a toast.
        assertEquals("Work", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingWithASecretNoteOpenAsksForThePasscodeAndCancelOpensTheNoteList() {
        // Every lock test sets passcode 1234 before launching.
        db().setPasscode("1234")
        val main = launchMain()
        // The secret note comes back from the note list (as NoteActivity returns it) and is opened.
        TestSupport.tap(main.get().findViewById(R.id.folderbtn))
        val pick = started(main.get(), NoteActivity::class.java)!!
        // The chosen id is written into PropertyDirector, and the request intent itself is
        // returned as the result data.
        pd.noteId = secretNote
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, pick.intent)
        TestSupport.idle()
        assertEquals("secret note", pd.currentNoteName)
        // Opening the secret note from the list asks for no passcode.
        assertNull(started(main.get(), PasscodeActivity::class.java))

        // Leaving with the secret note open makes the canvas ask for the passcode, using its
        // input-passcode request code.
        leave(main)
        val asked = askedPasscode(main.get())
        assertEquals(main.get().REQUEST_CODE_INPUT_PASSCODE, asked.requestCode)
        // restart brings the canvas back before the keypad is built over it.
        main.restart()
        val passcode = keypad(asked.intent).get()
        // The single up button cancels the keypad; its result code is sent back with null data.
        TestSupport.tap(upButtons(passcode).single())
        assertTrue(passcode.isFinishing)
        shadowOf(main.get()).receiveResult(asked.intent, shadowOf(passcode).resultCode, null)

        val list = started(main.get(), NoteActivity::class.java)!!
        // A cancelled passcode opens the note list under its own request code.
        assertEquals(main.get().REQUEST_CODE_NOTELIST_FOR_CANCEL_PASSCODE, list.requestCode)
        // Leaving that list without a pick opens it again, now without its up button.
        val first = ScreenSupport.followIntent<NoteActivity>(list.intent)
        TestSupport.tap(upButtons(first).single())
        shadowOf(main.get()).receiveResult(list.intent, shadowOf(first).resultCode, null)
        val again = started(main.get(), NoteActivity::class.java)!!
        val notes = ScreenSupport.followIntent<NoteActivity>(again.intent)
        // The second list has no up button, so a note must be picked from it.
        assertTrue(upButtons(notes).isEmpty())
        ScreenSupport.tapRow(notes.findViewById<ExpandableListView>(R.id.expandableList), "note")
        shadowOf(main.get()).receiveResult(again.intent, shadowOf(notes).resultCode, shadowOf(notes).resultIntent)
        TestSupport.idle()
        assertEquals("note", pd.currentNoteName)
        // Picking the plain note leaves the secret-note flag false.
        assertFalse(pd.displayedSecretNote)
    }

    /** From the canvas to the note list's key tab, which asks for the passcode. */
    private fun keyTabFromCanvas(main: ActivityController<MainActivity>): ActivityController<NoteActivity> {
        // Mirrors a real switch: the canvas pauses, the list is created and shown, and only then
        // does the canvas stop.
        TestSupport.tap(main.get().findViewById(R.id.folderbtn))
        main.pause()
        val notesController = Robolectric.buildActivity(NoteActivity::class.java, started(main.get(), NoteActivity::class.java)!!.intent).setup()
        main.stop()
        // The key tab is found inside the bottom navigation and tapped, which asks for the
        // passcode.
        TestSupport.tap(notesController.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById(R.id.tabKey))
        ScreenSupport.settle()
        return notesController
    }

    @Test
    fun unlockedSecretListIsClosedAndLockedOnLeavingButAPlainNoteIsNot() {
        db().setPasscode("1234")
        val main = launchMain()
        leave(main)
        // No secret note is open, so leaving asks for nothing.
        assertNull(started(main.get(), PasscodeActivity::class.java))
        // The canvas is back in front before the note list is opened.
        main.restart().resume()

        val notesController = keyTabFromCanvas(main)
        val notes = notesController.get()
        val asked = askedPasscode(notes)
        val keypadController = keypad(asked.intent)
        val passcode = keypadController.get()
        // A wrong passcode is refused; the keypad is cleared for another try.
        typePasscode(passcode, "9999")
        // A wrong code shows the incorrect-passcode message; answering OK keeps the keypad open
        // and the app locked.
        assertEquals(passcode.getString(R.string.settingSetPasswordIncorrect), dialogMessage())
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertFalse(passcode.isFinishing)
        assertTrue(pd.isLocked)
        typePasscode(passcode, "1234")
        // The right code finishes the keypad with RESULT_OK, and that result is handed to the
        // list.
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).resultCode)
        shadowOf(notes).receiveResult(asked.intent, Activity.RESULT_OK, null)
        // The keypad is fully ended before the list is read.
        keypadController.pause().stop().destroy()
        ScreenSupport.settle()
        // The unlocked list shows the secret note.
        assertTrue(texts(notes.findViewById(R.id.expandableList)).contains("secret note"))

        // Leaving while the unlocked list is shown closes the list and locks again; on return, the
        // canvas asks for the passcode.
        leave(notesController)
        assertTrue(notes.isFinishing)
        assertTrue(pd.isLocked)
        askedPasscode(main.get())
    }

    @Test
    fun turningTheCanvasAfterUnlockingIsNoLeavingAndKeepsItUnlocked() {
        db().setPasscode("1234")
        val main = launchMain()
        val notesController = keyTabFromCanvas(main)
        val notes = notesController.get()
        val asked = askedPasscode(notes)
        val keypadController = keypad(asked.intent)
        typePasscode(keypadController.get(), "1234")
        shadowOf(notes).receiveResult(asked.intent, Activity.RESULT_OK, null)
        keypadController.pause().stop().destroy()
        // Back to the canvas from the unlocked list.
        TestSupport.tap(upButtons(notes).single())
        notesController.pause()
        main.restart().resume()
        notesController.stop().destroy()
        TestSupport.idle()

        // Turning the device recreates the canvas; the app is not left, so nothing locks.
        val before = main.get()
        // A copy of the configuration set to landscape makes configurationChange recreate
        // MainActivity.
        main.configurationChange(Configuration(before.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        TestSupport.idle()
        assertFalse(pd.isLocked)
        // Neither the old instance nor the new one asks for the passcode.
        assertNull(started(before, PasscodeActivity::class.java))
        assertNull(started(main.get(), PasscodeActivity::class.java))
    }

    @Test
    fun newPasscodeNeedsAMatchingConfirmationAndDeleteTakesBackADigit() {
        // Type new sets a passcode instead of checking one.
        val intent = Intent(ScreenSupport.context, PasscodeActivity::class.java)
            .putExtra(Config.IntentKey.PASSCODE_TYPE.name, PasscodeActivity.PASSCODE_TYPE.new)
        val passcode = keypad(intent).get()
        val guide = passcode.findViewById<TextView>(R.id.guideText)

        // Two digits are typed, then delete takes one of them back.
        typePasscode(passcode, "12")
        TestSupport.tap(passcode.findViewById(R.id.passDeleteBtn))
        assertEquals("", passcode.findViewById<TextView>(R.id.passcode1Text).text.toString())
        typePasscode(passcode, "345")
        // The first entry is now the four digits 1, 3, 4 and 5, which brings up the confirm
        // prompt.
        assertEquals(passcode.getString(R.string.settingSetConfirmPasswordMessage), guide.text.toString())

        // 1234 does not match 1345, so the incorrect message shows and nothing is stored.
        typePasscode(passcode, "1234")
        assertEquals(passcode.getString(R.string.settingSetPasswordIncorrect), dialogMessage())
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("", db().getPasscode())
        // The matching confirmation stores 1345 once its alert is answered, and the keypad ends
        // with RESULT_OK.
        typePasscode(passcode, "1345")
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("1345", db().getPasscode())
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).resultCode)
    }
}
