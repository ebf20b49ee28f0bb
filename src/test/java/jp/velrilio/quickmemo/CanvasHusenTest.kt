/*
 * Drives MainActivity's canvas the way a finger would. Touch sequences are dispatched to the
 * window's decor view, the Choreographer is paused, and time moves on in 16ms frames. After each
 * gesture the tests check both the views on the canvas pages and the USER_HUSEN, USER_HUSEN_LOG
 * and USER_TIMER rows. Most tests seed husens straight into the database and then call launch,
 * which every helper using activity or controller needs first. The alarm tests also run
 * AlarmActivity and its repeat screens by hand, passing results back in order, and read what
 * AlarmManager and NotificationManager were given.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import jp.velrilio.quickmemo.common.DatePickerDialogFragment
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.PushNotificationUtil
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.ContextMenuView
import jp.velrilio.quickmemo.view.canvas.EditHusenView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.edit.AlarmActivity
import jp.velrilio.quickmemo.view.canvas.edit.AlarmRepeatTypeActivity
import jp.velrilio.quickmemo.view.canvas.edit.AlarmRepeatWeekActivity
import jp.velrilio.quickmemo.view.canvas.edit.EditFontColorMenuView
import jp.velrilio.quickmemo.view.canvas.edit.EditFontSizeMenuView
import jp.velrilio.quickmemo.view.canvas.edit.EditHusenMenuView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplay
import java.io.File
import java.time.Duration
import java.util.Calendar

/** C2-C8: paging, and creating, editing, moving and deleting husens on the canvas, with their alarms. */
@RunWith(RobolectricTestRunner::class)
class CanvasHusenTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Both are set by launch; the editor and screen helpers below fail if it has not run.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    /** A later launch: the first-launch guide and the width guide were already seen. */
    private fun launch(): MainActivity {
        PropertyDirector.getInstance(context).displayedHelpAlert = true
        PropertyDirector.getInstance(context).setShownWidthChangeGuide(true)
        // A launch from the home screen starts in touch mode, so no husen text takes the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // The controller is kept so the canvas can be paused, stopped and restarted around screens
        // started for a result.
        controller = TestSupport.launch(MainActivity::class.java)
        activity = controller.get()
        // The open editor asks for a new layout on every layout pass, so frames run only as time
        // passes (settle), never all at once.
        ShadowChoreographer.setPaused(true)
        // 200ms gives 12 frames of 16ms.
        settle(200)
        return activity
    }

    /** Lets [ms] of time pass, one frame at a time. */
    private fun settle(ms: Long) = repeat((ms / 16).toInt()) {
        // Each frame moves the main looper's clock on 16ms and runs whatever fell due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // The screen is drawn each frame; drawing moves the scroll views (computeScroll).
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    /** One finger on the window: down at the first point, moves, up at the last (window coordinates). */
    private fun finger(vararg points: Pair<Float, Float>, stepMs: Long = 0, settleMs: Long = 400) {
        val decor = activity.window.decorView
        // All events carry one down time, so the view system sees them as one gesture.
        val downTime = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Event times follow the looper clock, so stepMs also spaces the events in event time.
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            decor.dispatchTouchEvent(event)
            event.recycle()
            // With stepMs 0 every point lands within one frame, a fast flick.
            if (stepMs > 0) settle(stepMs)
        }
        settle(settleMs)
    }

    private fun at(view: View, dx: Float, dy: Float): Pair<Float, Float> {
        // Window coordinates, the same frame finger dispatches in.
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        return Pair(location[0] + dx, location[1] + dy)
    }

    private fun centre(view: View) = at(view, view.width / 2f, view.height / 2f)

    /**
     * DOWN and UP at the centre with no time between them.
     */
    private fun tap(view: View, settleMs: Long = 400) = centre(view).let { finger(it, it, settleMs = settleMs) }

    private fun tapId(id: Int, settleMs: Long = 400) = tap(activity.findViewById(id), settleMs)

    /** Stores a husen row as an earlier session left it (x, y, width in dp; density 1 here). */
    private fun storeHusen(text: String, x: Int, y: Int, page: Int = 0, width: Int = 150): Int {
        // Creation and update times are stored in seconds.
        val now = System.currentTimeMillis() / 1000
        // The returned id is used as the serial in every lookup below.
        return SQLiteManager(context).insert("USER_HUSEN", listOf(
            "note_id" to 1, "text" to text, "width" to width, "bg_type" to "color", "bg_no" to 0xFFFFEE58.toInt(),
            "bg_name" to "", "text_color" to 0xFF000000.toInt(), "text_size" to 14, "x" to x, "y" to y, "page" to page,
            "create_time" to now, "update_time" to now, "checked" to 0, "depth" to 0, "depth_update_time" to now)).toInt()
    }

    /**
     * single fails if the row is missing or appears twice.
     */
    private fun row(serial: Int): Map<String, Any?> =
        SQLiteManager(context).select("SELECT * FROM USER_HUSEN WHERE serial = ?", arrayOf(serial)).single()

    private fun husensOn(page: Int): List<Husen> = activity.canvasViews[page].children.filterIsInstance<Husen>().toList()

    /**
     * Searches every page, so a husen is found after it changed page; single fails if none or two
     * match.
     */
    private fun husen(serial: Int): Husen = activity.canvasViews.flatMap { it.children.filterIsInstance<Husen>().toList() }.single { it.serial == serial }

    /**
     * Null while no editor is open; the editor lives in super_top_layout, not on a canvas page.
     */
    private fun editor(): EditHusenView? =
        activity.findViewById<ViewGroup>(R.id.super_top_layout).children.filterIsInstance<EditHusenView>().singleOrNull()

    private fun editText() = editor()!!.findViewById<EditText>(R.id.husen_edit_text)

    /** Taps the husen's body (left of the check strip) and waits for the editor to open. */
    private fun openEditor(serial: Int) {
        val husen = husen(serial)
        // DOWN and UP at (30, 20) inside the husen, then half a second for the editor to appear.
        finger(at(husen, 30f, 20f), at(husen, 30f, 20f), settleMs = 500)
        assertNotNull("the editor opens", editor())
    }

    /** Taps [id], which starts a screen for its result; the canvas goes to the background. */
    private fun startedForResult(id: Int): ShadowActivity.IntentForResult {
        tapId(id)
        val request = shadowOf(activity).nextStartedActivityForResult
        // Pause and stop take the canvas behind the started screen, so backFrom can bring it back
        // through restart in the order Android uses.
        controller.pause().stop()
        return request
    }

    /** The screen started by [request] finished: its result comes back and the canvas is shown again. */
    private fun backFrom(request: ShadowActivity.IntentForResult, screen: Activity) {
        assertTrue(screen.isFinishing)
        controller.restart().start()
        // The result arrives after start and before resume, as Android orders it.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        controller.resume()
        settle(100)
    }

    private fun alarmManager() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    // ---- jobs ----

    @Test
    fun pagingBySwipeAndEdgeButtonsWrapsAndDotsFollow() {
        launch()
        fun assertPage(page: Int) {
            assertEquals(page, activity.pageControl.currentPage)
            // The page shown is also stored as lastPage in the preferences.
            assertEquals(page, PropertyDirector.getInstance(context).lastPage)
            val dots = activity.findViewById<LinearLayout>(R.id.pagedotLayout).children.filterIsInstance<ImageView>().toList()
            // createdFromResId names the drawable a dot was made from; exactly one dot shows the
            // current page.
            assertEquals(R.drawable.pagecontrol_currentpagedot, shadowOf(dots[page].drawable).createdFromResId)
            dots.filterIndexed { i, _ -> i != page }.forEach {
                assertEquals(R.drawable.pagecontrol_normaldot, shadowOf(it.drawable).createdFromResId)
            }
        }

        tapId(R.id.nextPageBtn, settleMs = 800)
        assertPage(1)
        // A quick swipe to the right goes back a page.
        finger(100f to 200f, 160f to 200f, 220f to 200f, 250f to 200f, settleMs = 800)
        assertPage(0)
        // Dragging up on an edge button pages back, so the first page wraps to the last.
        val (x, y) = centre(activity.findViewById(R.id.prevPageBtn))
        finger(x to y, x to y - 20, x to y - 40, x to y - 40, settleMs = 800)
        // Ten pages, 0 to 9, so the last page is 9.
        assertPage(9)
    }

    @Test
    fun husenDraggedUpFromTheStripIsSavedWhereDroppedAfterOk() {
        launch()
        val strip = activity.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
        // Press the second kind in the strip, pull it up onto the canvas and along to the drop point.
        val (x, y) = at(strip, 98f, 50f)
        // 60ms per point keeps this a slow drag: press in the strip, 40px up, then across to (250,
        // 250), where the finger lifts.
        finger(x to y, x to y - 40, 150f to 300f, 200f to 280f, 230f to 260f, 250f to 250f, 250f to 250f, stepMs = 60, settleMs = 600)

        assertNotNull("the editor opens", editor())
        editText().setText("from the strip")
        tapId(R.id.btn_husen_edit_ok, settleMs = 600)

        assertNull(editor())
        val saved = SQLiteManager(context).select("SELECT * FROM USER_HUSEN WHERE text = ?", arrayOf("from the strip")).single()
        val serial = saved["serial"].toString().toInt()
        // Page 0 holds only the new husen.
        assertEquals(listOf(serial), husensOn(0).map { it.serial })
        // The husen keeps the drop point: right edge 1.5 head widths right of the finger, bottom at the finger.
        assertEquals(listOf("0", "80", "206", strip.getHusenBgData(1)!!.bgNo.toString()),
            listOf(saved["page"], saved["x"], saved["y"], saved["bg_no"]).map { it.toString() })
    }

    @Test
    fun pressBesideTheKindsDraggedUpOutOfTheStripAddsNothing() {
        launch()
        val strip = activity.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
        // Left of the first kind's column, then up onto the canvas.
        val (x, y) = at(strip, 1f, 50f)
        // 70px steps 60ms apart; with no kind under the press, no editor opens and nothing is
        // added.
        finger(x to y, x to y - 70, x to y - 140, x to y - 140, stepMs = 60, settleMs = 600)
        assertNull(editor())
        assertTrue(husensOn(0).isEmpty())
    }

    @Test
    fun tappedHusenTextIsEditedWithWordCountUndoAndRedo() {
        val serial = storeHusen("buy milk", 20, 120)
        launch()
        openEditor(serial)
        val wordCount = editor()!!.findViewById<TextView>(R.id.wordCountText)
        assertEquals("buy milk", editText().text.toString())
        // "buy milk" has 8 characters but counts 7: the space is left out, as the word-count test
        // below also shows.
        assertEquals("7 chars", wordCount.text.toString())
        // The word count's line of text ends above the part of the menu bar that is drawn (below its top padding).
        val menuBar = editor()!!.findViewById<View>(R.id.edit_menu_layout)
        // The bottom of the count's text line is taken as the view's top plus its text size.
        val countBottom = at(wordCount, 0f, wordCount.textSize).second
        val barTop = at(menuBar, 0f, menuBar.paddingTop.toFloat()).second
        assertTrue("word count to $countBottom, bar drawn from $barTop", countBottom <= barTop)

        editText().text.append(" and eggs")
        // " and eggs" adds 7 counted characters, so 7 + 7 = 14.
        assertEquals("14 chars", wordCount.text.toString())
        // One undo takes back the whole appended string, which went in as a single edit.
        tapId(R.id.menu_undo)
        assertEquals("buy milk", editText().text.toString())
        tapId(R.id.menu_redo)
        assertEquals("buy milk and eggs", editText().text.toString())
        tapId(R.id.btn_husen_edit_ok, settleMs = 600)

        assertNull(editor())
        assertEquals("buy milk and eggs", husen(serial).text)
        assertEquals("buy milk and eggs", row(serial)["text"])
        // The version before the edit goes into the history.
        assertEquals(listOf("buy milk"), SQLiteManager(context).husenLog(serial).map { it.text })
    }

    @Test
    fun editedHusenIsAsTallAsItsTextAndMargins() {
        val serial = storeHusen("one", 20, 120)
        launch()
        openEditor(serial)
        // Four lines, so the husen must grow past its one-line height.
        editText().setText("one\ntwo\nthree\nfour")
        settle(100)
        // Read while the editor is still open, after 100ms for the layout to follow the new text.
        val text = editor()!!.findViewById<TextView>(R.id.textViewForCalc).height
        tapId(R.id.btn_husen_edit_ok, settleMs = 600)
        // Expected height = measured text height + HUSEN_MARGIN + HUSEN_BOTTOM_MARGIN, all in
        // pixels.
        val margins = activity.resources.getDimensionPixelSize(R.dimen.HUSEN_MARGIN) + activity.resources.getDimensionPixelSize(R.dimen.HUSEN_BOTTOM_MARGIN)
        assertEquals(text + margins, husen(serial).height)
    }

    @Test
    fun editHistoryRestoresAnOldVersionAndDeletesAnother() {
        val serial = storeHusen("third draft", 20, 120)
        // Two history rows 100 seconds apart, so second draft is the newer one.
        for ((text, time) in listOf("first draft" to 1_700_000_000L, "second draft" to 1_700_000_100L)) {
            SQLiteManager(context).update("INSERT INTO USER_HUSEN_LOG(serial, text, bg_no, text_color, text_size, create_time, bg_type, bg_name, width) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(serial, text, 0xFFFFEE58.toInt(), 0xFF000000.toInt(), 14, time, "color", "", 150))
        }
        launch()
        openEditor(serial)
        tapId(R.id.menu_log, settleMs = 500)
        val list = editor()!!.findViewById<RecyclerView>(R.id.husenLogList)
        // Rows: the original, then the history newest first.
        assertEquals(3, list.childCount)

        // The third row is the oldest, first draft; a tap loads its text into the editor.
        tap(list.getChildAt(2))
        assertEquals("first draft", editText().text.toString())
        // Swiping the "second draft" row to the left deletes it.
        val row = list.getChildAt(1)
        val (x, y) = at(row, row.width - 20f, row.height / 2f)
        // From 20px inside the right edge the finger moves 290px left in 16ms steps, far enough to
        // swipe the row off.
        finger(x to y, x - 40 to y, x - 120 to y, x - 200 to y, x - 280 to y, x - 290 to y, stepMs = 16, settleMs = 800)
        assertEquals(listOf("first draft"), SQLiteManager(context).husenLog(serial).map { it.text })

        // A quick second tap on close, while the log slides away, changes nothing.
        tapId(R.id.closeBtn, settleMs = 16)
        tapId(R.id.closeBtn, settleMs = 400)
        tapId(R.id.btn_husen_edit_ok, settleMs = 600)
        // OK saves the history text that was tapped, not the text the editor opened with.
        assertEquals("first draft", row(serial)["text"])
    }

    @Test
    fun aHistoryTapUnchecksTheOriginalScrolledJustOutOfSight() {
        val serial = storeHusen("latest", 20, 120)
        // Twenty history rows, one a second, enough for the list to scroll.
        for (time in 1_700_000_000L until 1_700_000_020L) {
            SQLiteManager(context).update("INSERT INTO USER_HUSEN_LOG(serial, text, bg_no, text_color, text_size, create_time, bg_type, bg_name, width) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(serial, "draft $time", 0xFFFFEE58.toInt(), 0xFF000000.toInt(), 14, time, "color", "", 150))
        }
        launch()
        openEditor(serial)
        tapId(R.id.menu_log, settleMs = 500)
        val list = editor()!!.findViewById<RecyclerView>(R.id.husenLogList)
        val rowHeight = list.getChildAt(0).height
        // One row and a pixel down: the original at position 0 is just out of sight when the
        // history row is tapped.
        list.scrollBy(0, rowHeight + 1)
        settle(100)

        // Child 1 of the scrolled list is a history row.
        tap(list.getChildAt(1))
        list.scrollBy(0, -rowHeight - 1)
        settle(100)
        // Back in view, the original row is bound again; an invisible checkedImage means it is no
        // longer marked as chosen.
        val original = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.INVISIBLE, original.findViewById<View>(R.id.checkedImage).visibility)
    }

    @Test
    fun husenFitsTheVisibleAreaAgainAfterTheHistoryCloses() {
        val serial = storeHusen("resize", 20, 120)
        launch()
        openEditor(serial)
        // The husen the editor works on; its height right after opening is the height it should
        // return to.
        val target = editor()!!.targetHusen
        val fitted = target.height
        tapId(R.id.menu_log, settleMs = 500)
        // The keyboard comes up and goes again while the history is open.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val full = ShadowDisplay.getDefaultDisplay().height
        // Taking 100px off the display height and putting it back is how the keyboard coming and
        // going reaches the layout.
        display.setHeight(full - 100)
        settle(300)
        display.setHeight(full)
        settle(300)
        tapId(R.id.closeBtn, settleMs = 600)
        // Same height as before the history opened.
        assertEquals(fitted, target.height)
    }

    @Test
    fun editorSetsFontSizeFontColourBackgroundAndWidth() {
        val serial = storeHusen("styled", 20, 120)
        launch()
        openEditor(serial)
        // Each menu is a direct child of the editor; single fails if it did not open, or opened
        // twice.
        fun menu(type: Class<*>) = editor()!!.children.single { type.isInstance(it) }

        tapId(R.id.menu_fontsize)
        // Half way down the size track (10dp..131dp) gives the middle size, 25dp.
        val sizePoint = at(menu(EditFontSizeMenuView::class.java), 70f, 70.5f)
        // 70.5 is 10 plus half of the 121dp track, its middle; DOWN and UP there set the size
        // without a drag.
        finger(sizePoint, sizePoint)

        tapId(R.id.menu_fontcolor)
        // A press in the middle of the colour bar picks the bar's colour there (row 108 of 216), opaque.
        val colours = menu(EditFontColorMenuView::class.java)
        // colorbarbutton opens the colour bar; the tap on the bar's centre then picks a colour.
        tap(colours.findViewById(R.id.colorbarbutton))
        tap(colours.findViewById(R.id.colorbarImage))
        val bar = BitmapFactory.decodeResource(context.resources, R.mipmap.colorbar)
        // The expected value is read from the bar image at x 0, row 108, with alpha forced full;
        // hex strings make a mismatch readable.
        assertEquals(Integer.toHexString(bar.getPixel(0, 108) or 0xFF000000.toInt()), Integer.toHexString(editText().currentTextColor))
        // Back to the presets, where the second one sets 0xFF236BAE.
        tap(colours.findViewById(R.id.colorbarBackbutton))
        tap(colours.findViewById(R.id.fontColor2))
        assertEquals(0xFF236BAE.toInt(), editText().currentTextColor)

        tapId(R.id.menu_husenimage)
        val kinds = menu(EditHusenMenuView::class.java).findViewById<LinearLayout>(R.id.edit_fontcolor_layout)
        // The background menu's second kind, the same entry getHusenBgData(1) gives for the strip.
        tap(kinds.getChildAt(1))

        // The width handle dragged 50dp to the left narrows the husen from 150dp to 100dp.
        val handle = editor()!!.findViewById<View>(R.id.husen_width_change_button)
        val (hx, hy) = centre(handle)
        finger(hx to hy, hx - 25 to hy, hx - 50 to hy, hx - 50 to hy, stepMs = 16)

        tapId(R.id.btn_husen_edit_ok, settleMs = 600)
        val saved = row(serial)
        val secondKind = activity.findViewById<CanvasBottomView>(R.id.canvas_bottom_view).getHusenBgData(1)!!
        // Compared as strings, so the column types the select returns do not matter.
        assertEquals(listOf("25", (0xFF236BAE.toInt()).toString(), secondKind.bgType, secondKind.bgNo.toString(), "100"),
            listOf(saved["text_size"], saved["text_color"], saved["bg_type"], saved["bg_no"], saved["width"]).map { it.toString() })
        // Width 100 reaches both the row and the view.
        assertEquals(100, husen(serial).width)
    }

    @Test
    fun userImageKindInTheBackgroundMenuLeavesNoFileOpen() {
        // A user image kind on disk with @2x in its name, listed in USER_HUSEN_LIST as
        // user/kind.jpg.
        val image = File(context.filesDir, "image/canvas/husen/img/user/kind@2x.jpg")
        image.parentFile!!.mkdirs()
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        SQLiteManager(context).insert("USER_HUSEN_LIST", listOf("note_id" to 1, "sort" to 0, "bg_type" to "user", "bg_no" to 0, "bg_name" to "user/kind.jpg"))
        val serial = storeHusen("styled", 20, 120)
        launch()
        openEditor(serial)
        tapId(R.id.menu_husenimage)
        val kinds = editor()!!.children.single { it is EditHusenMenuView }.findViewById<LinearLayout>(R.id.edit_fontcolor_layout)
        // Each press redraws the image kind's preview from its file.
        repeat(3) { tap(kinds.getChildAt(0)) }
        // Each entry of /proc/self/fd links to a file this process holds open; runCatching skips
        // entries that cannot be resolved, and the count must be 0.
        assertEquals("descriptors open on the image", 0, File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalFile == image.canonicalFile }.getOrDefault(false) })
    }

    @Test
    fun sharedImageBackgroundIsKeptUnderTheNameItIsLookedUpBy() {
        // A random nickname makes each run register a new user, and the upload's path becomes the
        // husen's bg_name below.
        val path = ShareServer.upload(ShareServer.register("nick" + java.util.UUID.randomUUID().toString().take(8)), 6).getString("path")
        val serial = storeHusen("pattern", 20, 120)
        SQLiteManager(context).update("UPDATE USER_HUSEN SET bg_type = 'user', bg_name = ? WHERE serial = ?", arrayOf(path, serial))
        launch()
        // Downloaded once, then read from the device on later loads.
        val kept = java.io.File(context.filesDir, "image/canvas/husen/img/" + path.removeSuffix(".jpg") + "@2x.jpg")
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds of real time, sleeping 20ms and running a frame each round, then
        // requires the file.
        while (!kept.exists() && System.currentTimeMillis() < end) { Thread.sleep(20); settle(16) }
        assertTrue(kept.exists())
    }

    @Test
    fun alarmIsSavedScheduledNotifiedAndTurnedOff() {
        val serial = storeHusen("dentist", 20, 120)
        launch()
        openEditor(serial)

        // The timer button opens the alarm screen over the canvas.
        val alarmRequest = startedForResult(R.id.menu_timer)
        // setup() takes the alarm screen to resumed from the request's own intent, as the system
        // would start it.
        val alarmScreen = Robolectric.buildActivity(AlarmActivity::class.java, alarmRequest.intent).setup()
        val alarm = alarmScreen.get()
        // Next year's date is always ahead, so the chosen time is never already past.
        val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1
        alarm.findViewById<View>(R.id.alarmDateBtn).performClick()
        settle(100)
        // The date picker lives in a dialog fragment, found through the alarm screen's fragment
        // manager.
        val datePicker = alarm.supportFragmentManager.fragments.filterIsInstance<DatePickerDialogFragment>().single().dialog as DatePickerDialog
        datePicker.updateDate(nextYear, Calendar.JANUARY, 15)
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        alarm.findViewById<View>(R.id.alarmTimeBtn).performClick()
        val timePicker = ShadowAlertDialog.getLatestAlertDialog() as TimePickerDialog
        timePicker.updateTime(9, 30)
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("1/15/$nextYear", "9:30 am"), listOf(R.id.alarmDateBtn, R.id.alarmTimeBtn).map { alarm.findViewById<TextView>(it).text.toString() })
        alarm.findViewById<View>(R.id.alarmRepeatBtn).performClick()
        // The repeat screen is another round trip: the alarm screen pauses, the type screen runs,
        // and its result is handed back before resume.
        val repeatRequest = shadowOf(alarm).nextStartedActivityForResult
        alarmScreen.pause()
        val repeat = Robolectric.buildActivity(AlarmRepeatTypeActivity::class.java, repeatRequest.intent).setup().get()
        repeat.findViewById<View>(R.id.alarmRepeatTypeDaily).performClick()
        shadowOf(alarm).receiveResult(repeatRequest.intent, shadowOf(repeat).resultCode, shadowOf(repeat).resultIntent)
        alarmScreen.resume()
        assertEquals("Every day", alarm.findViewById<TextView>(R.id.alarmRepeatBtn).text.toString())
        alarm.findViewById<View>(R.id.alarmSetBtn).performClick()
        // backFrom also asserts that AlarmActivity finished after Set.
        backFrom(alarmRequest, alarm)
        tapId(R.id.btn_husen_edit_ok, settleMs = 600)

        assertEquals("9:30 AM Every day", husen(serial).findViewById<TextView>(R.id.alarmText).text.toString())
        val timer = SQLiteManager(context).select("SELECT * FROM USER_TIMER WHERE serial = ?", arrayOf(serial)).single()
        val chosen = Calendar.getInstance().apply { set(nextYear, Calendar.JANUARY, 15, 9, 30) }
        // alert_time is in seconds and timeInMillis in milliseconds; both are compared in whole
        // minutes because Calendar.getInstance keeps the current seconds.
        assertEquals(chosen.timeInMillis / 60000, timer["alert_time"].toString().toLong() / 60)
        // 1 is the daily repeat code, as the repeat-type test below also uses it.
        assertEquals("1", timer["repeat_type"].toString())
        val scheduled = alarmManager().scheduledAlarms.single()
        // The first trigger is the next 9:30, today if still ahead, else tomorrow; the January
        // date itself is not the first trigger of a daily alarm.
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis < System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        assertEquals(next.timeInMillis, scheduled.triggerAtMs)
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.intervalMs)

        // The alarm goes off: the notification shows the husen's text and opens the canvas.
        alarmManager().fireAlarm(scheduled)
        TestSupport.idle()
        val notification = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("dentist", shadowOf(notification).contentText.toString())
        // savedIntent is the intent the notification's PendingIntent wraps.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)

        // Alarm off clears the timer and the scheduled alarm.
        openEditor(serial)
        val offRequest = startedForResult(R.id.menu_timer)
        val off = Robolectric.buildActivity(AlarmActivity::class.java, offRequest.intent).setup().get()
        // Reopened, the alarm screen shows the saved repeat.
        assertEquals("Every day", off.findViewById<TextView>(R.id.alarmRepeatBtn).text.toString())
        off.findViewById<View>(R.id.alarmOffBtn).performClick()
        backFrom(offRequest, off)
        tapId(R.id.btn_husen_edit_ok, settleMs = 600)
        assertTrue(SQLiteManager(context).select("SELECT * FROM USER_TIMER WHERE serial = ?", arrayOf(serial)).isEmpty())
        assertTrue(alarmManager().scheduledAlarms.isEmpty())
        // The husen's alarm line is hidden again.
        assertEquals(View.INVISIBLE, husen(serial).findViewById<TextView>(R.id.alarmText).visibility)
    }

    @Test
    fun draggedHusenMovesAndGoesToTheNextPagePastTheEdge() {
        val serial = storeHusen("move me", 20, 120)
        launch()
        val husen = husen(serial)
        val (x, y) = at(husen, 40f, 20f)
        // Moved 80 right and 120 down from (20, 120), so x 100 and y 240.
        finger(x to y, x + 40 to y + 60, x + 80 to y + 120, x + 80 to y + 120, stepMs = 16)
        assertEquals(listOf(serial), husensOn(0).map { it.serial })
        assertEquals(listOf("0", "100", "240"), listOf(row(serial)["page"], row(serial)["x"], row(serial)["y"]).map { it.toString() })

        // More than a third past the right edge: the husen goes to the next page, centred.
        val (x2, y2) = at(husen, 20f, 20f)
        // From x 100 the husen moves 199 right, so its right edge ends at 449, 129dp past the
        // 320dp screen.
        finger(x2 to y2, x2 + 100 to y2, x2 + 199 to y2, x2 + 199 to y2, stepMs = 16)
        assertTrue(husensOn(0).isEmpty())
        assertEquals(listOf(serial), husensOn(1).map { it.serial })
        // Centred on the next page at (320 - 150) / 2 = 85, while y stays 240.
        assertEquals(listOf("1", "85", "240"), listOf(row(serial)["page"], row(serial)["x"], row(serial)["y"]).map { it.toString() })
    }

    @Test
    fun slowlyDraggedHusenMovesAndOpensNoMenu() {
        val serial = storeHusen("slow", 20, 120)
        launch()
        val (x, y) = at(husen(serial), 40f, 20f)
        // 3 px a step, 60 ms apart: still moving when a long press would fire.
        finger(*(0..12).map { x + 3f * it to y }.toTypedArray(), x + 36 to y, stepMs = 60)
        // No ContextMenuView in the overlay: the movement kept the long press from firing.
        assertTrue(CanvasJobSupport.overlay(activity).none { it is ContextMenuView })
        assertEquals("56", row(serial)["x"].toString())
    }

    @Test
    fun husenDroppedOnTheTrashIsDeletedAfterConfirming() {
        val serial = storeHusen("old note", 20, 120)
        launch()
        // Held by the body above the text this time.
        val (x, y) = at(husen(serial), 30f, 4f)
        // 260px down in two steps, onto the trash.
        finger(x to y, x to y + 130, x to y + 260, x to y + 260, stepMs = 16)
        // The strip slides away to show the trash while the husen is dragged.
        assertTrue(activity.findViewById<View>(R.id.canvas_bottom_view_layout).y > 0)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(context.getString(R.string.deleteHusenAlertMsg), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 300ms for the husen to leave and the strip to come back.
        settle(300)
        assertTrue(husensOn(0).isEmpty())
        // The row stays, marked deleted = 1.
        assertEquals("1", row(serial)["deleted"].toString())
        // The strip that slid away to show the trash is back at y 0.
        assertEquals(0f, activity.findViewById<View>(R.id.canvas_bottom_view_layout).y)
    }

    // ---- rules ----

    @Test
    fun tappedKindStartsCentredUnderTheAdStripThenBelowTheLowestHusen() {
        launch()
        val strip = activity.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
        fun addByTap(text: String): Husen {
            // A plain tap on the first kind adds a husen of it and opens the editor.
            val point = at(strip, 34f, 50f)
            finger(point, point, settleMs = 600)
            editText().setText(text)
            tapId(R.id.btn_husen_edit_ok, settleMs = 600)
            return husensOn(0).single { it.text == text }
        }
        val first = addByTap("first")
        // Empty canvas: 10dp under the 50dp ad strip, centred across the 320dp screen.
        assertEquals(listOf(60f, 60f), listOf(first.x, first.y))
        val second = addByTap("second")
        // The next one goes 10dp below the lowest husen's bottom, at the same x.
        assertEquals(listOf(60f, first.y + first.height + 10), listOf(second.x, second.y))
        assertEquals(listOf("60", (first.y + first.height + 10).toInt().toString()),
            listOf(row(second.serial)["x"], row(second.serial)["y"]).map { it.toString() })
    }

    @Test
    fun droppedHusenIsKeptOnScreenUnderTheAdStripAndAboveTheBottom() {
        val serial = storeHusen("keep me", 20, 120)
        launch()
        val husen = husen(serial)
        // Up under the ad strip and a little off the left edge: back to x 0, y 50 (the ad's height).
        val (x, y) = at(husen, 40f, 20f)
        finger(x to y, x - 25 to y - 50, x - 50 to y - 100, x - 50 to y - 100, stepMs = 16)
        assertEquals(listOf(0f, 50f), listOf(husen.x, husen.y))
        assertEquals(listOf("0", "50"), listOf(row(serial)["x"], row(serial)["y"]).map { it.toString() })

        // Its bottom 26dp past the 374dp canvas (short of the trash): it sits 4dp over the bottom.
        val (x2, y2) = at(husen, 40f, 20f)
        // From y 50, moving down 400 - height - 50 leaves the top at 400 - height, so the bottom
        // is at 400, 26dp past 374.
        val down = 400 - husen.height - 50f
        finger(x2 to y2, x2 to y2 + down / 2, x2 to y2 + down, x2 to y2 + down, stepMs = 16)
        // It settles with its top at 374 - height + 4.
        assertEquals(374f - husen.height + 4, husen.y)
        assertEquals("0", row(serial)["deleted"].toString())
        assertEquals((374 - husen.height + 4).toString(), row(serial)["y"].toString())
    }

    @Test
    fun husenDroppedPastTheLeftEdgeOfTheFirstPageGoesToTheLastPage() {
        val serial = storeHusen("wrap me", 60, 120)
        launch()
        val husen = husen(serial)
        val (x, y) = at(husen, 40f, 20f)
        // From x 60, 170 left leaves the left edge at -110, past the left edge of page 0, which
        // wraps to page 9, centred at x 85.
        finger(x to y, x - 80 to y, x - 170 to y, x - 170 to y, stepMs = 16)
        assertTrue(husensOn(0).isEmpty())
        assertEquals(listOf(serial), husensOn(9).map { it.serial })
        assertEquals(listOf("9", "85"), listOf(row(serial)["page"], row(serial)["x"]).map { it.toString() })
    }

    @Test
    fun trashDropAsksOnlyWhenTheAlertIsOnAndCancelKeepsTheHusen() {
        val kept = storeHusen("keep", 20, 120)
        val gone = storeHusen("gone", 180, 120)
        launch()
        val (x, y) = at(husen(kept), 40f, 20f)
        finger(x to y, x to y + 130, x to y + 260, x to y + 260, stepMs = 16)
        // Cancel puts the husen back above the bottom, the same place a short drop leaves it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(300)
        assertEquals(374f - husen(kept).height + 4, husen(kept).y)
        assertEquals("0", row(kept)["deleted"].toString())
        assertEquals(0f, activity.findViewById<View>(R.id.canvas_bottom_view_layout).y)

        // With the delete alert off in the settings, the drop deletes at once.
        PropertyDirector.getInstance(context).deleteAlert = false
        // reset clears the recorded dialog, so a null latest dialog below proves none was shown.
        ShadowAlertDialog.reset()
        val (x2, y2) = at(husen(gone), 40f, 20f)
        finger(x2 to y2, x2 to y2 + 130, x2 to y2 + 260, x2 to y2 + 260, stepMs = 16)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("1", row(gone)["deleted"].toString())
        assertEquals(listOf(kept), husensOn(0).map { it.serial })
    }

    @Test
    fun weekdaysChosenOnTheWeekScreenAreEachScheduledWeekly() {
        val serial = storeHusen("gym", 20, 120)
        // AlarmActivity runs alone from a plain intent; its result is written with setTimer by
        // hand below.
        val alarmScreen = Robolectric.buildActivity(AlarmActivity::class.java, Intent(context, AlarmActivity::class.java)).setup()
        val alarm = alarmScreen.get()
        alarm.findViewById<View>(R.id.alarmTimeBtn).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as TimePickerDialog).apply { updateTime(18, 45) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        alarm.findViewById<View>(R.id.alarmRepeatBtn).performClick()
        val typeRequest = shadowOf(alarm).nextStartedActivityForResult
        alarmScreen.pause()
        val type = Robolectric.buildActivity(AlarmRepeatTypeActivity::class.java, typeRequest.intent).setup().get()
        type.findViewById<View>(R.id.alarmRepeatTypeDayOfTheWeek).performClick()
        val weekRequest = shadowOf(type).nextStartedActivityForResult
        val week = Robolectric.buildActivity(AlarmRepeatWeekActivity::class.java, weekRequest.intent).setup().get()
        val days = week.findViewById<ListView>(R.id.weekList)
        // Monday and Friday on, then Wednesday on and off again.
        for (position in listOf(1, 5, 3, 3)) days.getChildAt(position).findViewById<Switch>(R.id.weekSwitch).performClick()
        week.findViewById<View>(R.id.setBtn).performClick()
        // Results go back down the chain: week screen to type screen, then type screen to alarm
        // screen.
        shadowOf(type).receiveResult(weekRequest.intent, shadowOf(week).resultCode, shadowOf(week).resultIntent)
        shadowOf(alarm).receiveResult(typeRequest.intent, shadowOf(type).resultCode, shadowOf(type).resultIntent)
        alarmScreen.resume()
        assertEquals("Days of the week (Mon,Fri)", alarm.findViewById<TextView>(R.id.alarmRepeatBtn).text.toString())
        alarm.findViewById<View>(R.id.alarmSetBtn).performClick()
        val result = shadowOf(alarm).resultIntent
        // The mask: DAY_OF_THE_WEEK 128 plus Monday 32 and Friday 2.
        assertEquals(162, result.getIntExtra(Config.IntentKey.REPEAT_TYPE.name, 0))

        // The result's alarm time, an empty string and the mask go to setTimer, then update
        // schedules the timers.
        SQLiteManager(context).setTimer(result.getLongExtra(Config.IntentKey.ALARM_TIME.name, 0), "", 162, serial)
        PushNotificationUtil(context).update()
        val now = java.time.LocalDateTime.now()
        val expected = listOf(java.time.DayOfWeek.MONDAY, java.time.DayOfWeek.FRIDAY).map { day ->
            var at = now.toLocalDate().atTime(18, 45)
            // For each day, the first 18:45 on or after now that falls on that weekday; today
            // counts if still ahead.
            while (at.dayOfWeek != day || at.isBefore(now)) at = at.plusDays(1)
            at.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.sorted()
        val scheduled = alarmManager().scheduledAlarms
        assertEquals(expected, scheduled.map { it.triggerAtMs }.sorted())
        // Each weekday gets its own alarm repeating every seven days.
        assertTrue(scheduled.all { it.intervalMs == AlarmManager.INTERVAL_DAY * 7 })
    }

    @Test
    fun eachRepeatTypeIsScheduledForItsNextAlertTime() {
        val zone = java.time.ZoneId.systemDefault()
        val now = java.time.LocalDateTime.now()
        fun seconds(at: java.time.LocalDateTime) = at.atZone(zone).toEpochSecond()
        fun millis(at: java.time.LocalDateTime) = at.atZone(zone).toInstant().toEpochMilli()
        val lastWeek = now.minusDays(7).withHour(7).withMinute(5).withSecond(0).withNano(0)
        // Repeat codes 0 once, 1 daily, 2 weekly and 4 monthly, matched to the intervals expected
        // below.
        val timers = listOf(
            Triple("once, past", seconds(now.minusHours(1)), 0),
            Triple("once", seconds(now.plusDays(2).withHour(8).withMinute(15).withSecond(0).withNano(0)), 0),
            Triple("daily", seconds(lastWeek), 1),
            Triple("weekly", seconds(lastWeek.minusDays(1)), 2),
            Triple("monthly", seconds(java.time.LocalDateTime.of(2020, 1, 31, 7, 5)), 4))
        for ((text, time, repeat) in timers) {
            // Each timer gets its own husen, stored at the same place.
            SQLiteManager(context).setTimer(time, "", repeat, storeHusen(text, 20, 120))
        }
        PushNotificationUtil(context).update()

        fun next(from: java.time.LocalDateTime, step: (java.time.LocalDateTime) -> java.time.LocalDateTime): java.time.LocalDateTime {
            var at = from
            // Steps forward from the stored time until it is no longer before now.
            while (at.isBefore(now)) at = step(at)
            return at
        }
        // The one-time alarm an hour in the past is left out, since it is not scheduled.
        val expected = mutableListOf(
            millis(now.plusDays(2).withHour(8).withMinute(15).withSecond(0).withNano(0)) to 0L,
            millis(next(lastWeek) { it.plusDays(1) }) to AlarmManager.INTERVAL_DAY,
            millis(next(lastWeek.minusDays(1)) { it.plusDays(7) }) to AlarmManager.INTERVAL_DAY * 7)
        // Monthly on the 31st: only the coming months that have a 31st, within a year.
        for (i in 0..11) {
            val month = java.time.YearMonth.from(now).plusMonths(i.toLong())
            if (month.lengthOfMonth() == 31 && month.atDay(31).atTime(7, 5).isAfter(now)) {
                expected.add(millis(month.atDay(31).atTime(7, 5)) to 0L)
            }
        }
        assertEquals(expected.sortedBy { it.first }, alarmManager().scheduledAlarms.map { it.triggerAtMs to it.intervalMs }.sortedBy { it.first })
        // Request codes count from 0, so the highest equals the number of alarms minus one.
        assertEquals(expected.size - 1, PropertyDirector.getInstance(context).maxAlarmManagerRequestCode)
    }

    @Test
    fun undoAndRedoStepThroughEditsAndANewEditEndsTheRedo() {
        val serial = storeHusen("note", 20, 120)
        launch()
        openEditor(serial)
        editText().text.append(" one")
        editText().text.append(" two")
        tapId(R.id.menu_undo)
        tapId(R.id.menu_undo)
        assertEquals("note", editText().text.toString())
        // Nothing left to undo: the text at the start of the edit stays.
        tapId(R.id.menu_undo)
        assertEquals("note", editText().text.toString())
        tapId(R.id.menu_redo)
        assertEquals("note one", editText().text.toString())
        // A new edit: the redo of " two" is gone, so redo does nothing and undo goes back one
        // step.
        editText().text.replace(0, 4, "memo")
        tapId(R.id.menu_redo)
        assertEquals("memo one", editText().text.toString())
        tapId(R.id.menu_undo)
        assertEquals("note one", editText().text.toString())
    }

    @Test
    fun wordCountLeavesOutSpacesAndLineBreaksOrCountsDownForTwitter() {
        // Only a, b, c and d count: the space, line break and ideographic space U+3000 are left
        // out, giving 4.
        val serial = storeHusen("a b\nc\u3000d", 20, 120)
        launch()
        openEditor(serial)
        val wordCount = editor()!!.findViewById<TextView>(R.id.wordCountText)
        assertEquals("4 chars", wordCount.text.toString())
        tapId(R.id.btn_husen_edit_ok, settleMs = 600)

        // Twitter mode: 140 minus half the UTF-8 bytes, rounded up; red below zero.
        PropertyDirector.getInstance(context).isCountForTwitter = true
        openEditor(serial)
        val count = editor()!!.findViewById<TextView>(R.id.wordCountText)
        // The same text is 9 UTF-8 bytes, U+3000 taking 3; half is 4.5, rounded up 5, and 140 - 5
        // = 135.
        assertEquals("135 chars", count.text.toString())
        editText().setText("あ".repeat(94))
        // 94 of あ at 3 bytes each are 282 bytes, half is 141, and 140 - 141 = -1.
        assertEquals("-1 chars", count.text.toString())
        assertEquals(0xFFFF0000.toInt(), count.currentTextColor)
    }
}
