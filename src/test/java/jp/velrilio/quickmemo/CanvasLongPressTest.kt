/*
 * Drives the long-press context menus end to end. A held finger on the canvas or on a husen opens
 * a ContextMenuView in the overlay, and a tap on one of its buttons runs a job. The test then
 * checks the views of the current page, the stored rows, toasts, the clipboard and the intents
 * that were started. The canvas menu's buttons depend on state: paste appears only when
 * copiedHusenSerials holds a serial, so button indices shift between tests. Scrolling only
 * advances while frames are drawn, so tap() swipes the button bar and calls frames() before it can
 * reach buttons past the right edge.
 */
package jp.velrilio.quickmemo

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import jp.velrilio.quickmemo.CanvasJobSupport.centreOf
import jp.velrilio.quickmemo.CanvasJobSupport.context
import jp.velrilio.quickmemo.CanvasJobSupport.husenRow
import jp.velrilio.quickmemo.CanvasJobSupport.husensOnPage
import jp.velrilio.quickmemo.CanvasJobSupport.overlay
import jp.velrilio.quickmemo.CanvasJobSupport.storeHusen
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.ContextMenuView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** C11, C12: the context menus a long press on the empty canvas or on a husen opens. */
@RunWith(RobolectricTestRunner::class)
class CanvasLongPressTest {
    @Before
    fun setUp() {
        // Runs before any row is stored or any activity is launched, so state left by an earlier
        // test cannot leak into this one.
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    /**
     * single() fails the test if no context menu is open, or if more than one is.
     */
    private fun menu(activity: MainActivity) = overlay(activity).filterIsInstance<ContextMenuView>().single()

    /**
     * Returns the buttons in layout order, the order the tests index: 0 is the first button shown.
     */
    private fun buttons(activity: MainActivity): List<View> =
        menu(activity).findViewById<LinearLayout>(R.id.contextMenuButtonLayout).let { row -> (0 until row.childCount).map { row.getChildAt(it) } }

    /** Holds a finger on the canvas at ([x], [y]) in the window (an empty spot by default); returns the menu's buttons. */
    private fun longPressCanvas(activity: MainActivity, x: Float = 160f, y: Float = 280f): List<View> {
        CanvasJobSupport.longPressWindow(activity, x, y)
        return buttons(activity)
    }

    /** Holds a finger on the husen [serial] of the current page; returns the menu's buttons. */
    private fun longPressHusen(activity: MainActivity, serial: Int): List<View> {
        val (x, y) = centreOf(husen(activity, serial))
        CanvasJobSupport.longPressWindow(activity, x, y)
        return buttons(activity)
    }

    private fun husen(activity: MainActivity, serial: Int): Husen = husensOnPage(activity).single { it.serial == serial }

    /**
     * Taps [view] through the window, then lets the 100 ms align animations end. Only three menu buttons
     * fit on the 320 dp screen: for the others the finger first swipes the button bar to its end.
     */
    private fun tap(activity: MainActivity, view: View) {
        // A button whose centre lies right of the window cannot be hit. The bar is first swiped
        // leftwards along its own centre line, from x 300 to x 20.
        if (centreOf(view).first > activity.window.decorView.width) {
            val (_, barY) = centreOf(menu(activity).findViewById(R.id.contextMenuBottomLayout))
            TestSupport.drag(activity.window.decorView, 300f, barY, 20f, barY)
            // The fling ends in computeScroll, so frames are drawn until it stops taking touches.
            frames(activity)
        }
        val (x, y) = centreOf(view)
        CanvasJobSupport.tapWindow(activity, x, y)
        // 300 ms covers the 100 ms align animations with time to spare, so positions read
        // afterwards are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Lets about one second pass, drawing each frame (scroll views move in computeScroll while drawn). */
    private fun frames(activity: MainActivity) = repeat(60) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    /**
     * primaryClip!! fails the test if the job put nothing on the clipboard.
     */
    private fun clipboardText() =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun longPressOnTheCanvasPastesCentresAndAsksForAPhoto() {
        val milk = storeHusen("buy milk", 20, 120)
        // A husen marked as copied before launch makes the canvas menu offer paste, so it has five
        // buttons instead of four.
        PropertyDirector.getInstance(context).copiedHusenSerials = arrayListOf(milk)
        val activity = CanvasJobSupport.launchCanvas()
        val screenWidth = CommonUtil.getScreenSize(activity).width

        // photo, paste, centre, align vertically, delete page
        val menu = longPressCanvas(activity)
        // With paste present, index 1 is paste; without it, the same index would be centre.
        assertEquals(5, menu.size)
        tap(activity, menu[1])
        assertTrue("the menu closes", overlay(activity).none { it is ContextMenuView })
        assertEquals(context.getString(R.string.contextmessage_paste), ShadowToast.getTextOfLatestToast())
        // The copy lies where the finger was.
        val pasted = husensOnPage(activity).single { it.serial != milk }
        assertEquals(listOf(160f, 280f), listOf(pasted.x, pasted.y))
        assertEquals("buy milk", husenRow(pasted.serial)["text"])
        // The paste made a new live row: its text equals the source's and its deleted flag is 0.
        assertEquals(0L, husenRow(pasted.serial)["deleted"])

        // Elsewhere: the pasted husen now lies where the finger was.
        tap(activity, longPressCanvas(activity, 300f, 80f)[2])
        for (husen in husensOnPage(activity)) {
            // Centring sets each husen's x to (screenWidth − width) / 2; for example, a husen 150
            // wide on a screen 320 wide lands at 85.
            assertEquals((screenWidth - husen.width) / 2f, husen.x)
            // The view's x is in pixels while the row keeps dp, so the stored value is compared
            // after px2dp.
            assertEquals(CommonUtil.px2dp(activity, husen.x.toInt()).toLong(), husenRow(husen.serial)["x"])
        }

        // Index 0, photo, asks for any image through ACTION_GET_CONTENT, using the activity's own
        // request code.
        tap(activity, longPressCanvas(activity, 300f, 80f)[0])
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        assertEquals(activity.REQUEST_CODE_GETIMG, request.requestCode)
    }

    @Test
    fun longPressOnAHusenCopiesAlignsLeftSharesAndMovesIt() {
        val milk = storeHusen("buy milk", 20, 120)
        val home = storeHusen("call home", 60, 300)
        // A second note, the target of the move job; addNote returns its id, which is compared
        // later with note_id.
        val work = SQLiteManager(context).addNote(1, "Work", false)
        val activity = CanvasJobSupport.launchCanvas()

        // copy, align left, align vertically, move, share
        val menu = longPressHusen(activity, milk)
        assertEquals(5, menu.size)
        tap(activity, menu[0])
        assertEquals(listOf(milk), PropertyDirector.getInstance(context).copiedHusenSerials)
        // Copy also puts the husen's text on the system clipboard, not only into
        // copiedHusenSerials.
        assertEquals("buy milk", clipboardText())
        assertEquals(context.getString(R.string.contextmessage_copy), ShadowToast.getTextOfLatestToast())

        // Every husen of the page goes to the left edge of the pressed one.
        tap(activity, longPressHusen(activity, home)[1])
        // milk started at x 20 and home at x 60; pressing home moves both to 60, and milk's row
        // stores the same 60.
        assertEquals(listOf(60f, 60f), husensOnPage(activity).map { it.x })
        assertEquals(60L, husenRow(milk)["x"])

        // Share sends the pressed husen's text with ACTION_SEND and expects no result.
        tap(activity, longPressHusen(activity, milk)[4])
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("buy milk", share.getStringExtra(Intent.EXTRA_TEXT))

        // Move opens ShareMailActivity for a result. The test follows that intent, taps the Work
        // row and hands the picker's result back, as the system would.
        tap(activity, longPressHusen(activity, milk)[3])
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ShareMailActivity::class.java.name, request.intent.component!!.className)
        assertEquals(activity.REQUEST_CODE_MOVE, request.requestCode)
        val notes = ScreenSupport.followIntent<ShareMailActivity>(request.intent)
        ScreenSupport.tapRow(notes.findViewById<ExpandableListView>(R.id.noteList), "Work")
        shadowOf(activity).receiveResult(request.intent, shadowOf(notes).resultCode, shadowOf(notes).resultIntent)
        TestSupport.idle()

        // Only the pressed husen changes note; home keeps note 1.
        assertEquals(work.toLong(), husenRow(milk)["note_id"])
        assertEquals(1L, husenRow(home)["note_id"])
        // The canvas follows the husen to its new note.
        assertEquals("Work", PropertyDirector.getInstance(context).currentNoteName)
        assertEquals(listOf(milk), husensOnPage(activity).map { it.serial })
    }

    // Rules the jobs rest on.

    @Test
    fun verticalAlignKeepsTheTopHusenAndStacksTheOthersByYWithTheSmallestGap() {
        // Stored out of screen order; each is 65 high, so the gaps are 25 and 75.
        val third = storeHusen("third", 40, 290)
        val first = storeHusen("first", 20, 60)
        val second = storeHusen("second", 60, 150)
        val activity = CanvasJobSupport.launchCanvas()

        // photo, centre, align vertically, delete page
        tap(activity, longPressCanvas(activity, 300f, 80f)[2])
        // first is the topmost, at y 60, and keeps its place. The smallest gap is 25 (second's top
        // at 150 minus first's bottom at 125). So second goes to 60 + 65 + 25 = 150, and third,
        // although it was 75 below second, moves up to 150 + 65 + 25 = 240.
        assertEquals(listOf(60f, 150f, 240f), listOf(first, second, third).map { husen(activity, it).y })
        // The rows store the new y too, read back as Long.
        assertEquals(listOf(60L, 150L, 240L), listOf(first, second, third).map { husenRow(it)["y"] })
        assertEquals("x stays", listOf(20f, 60f, 40f), listOf(first, second, third).map { husen(activity, it).x })
    }

    @Test
    fun deletePageAsksThenDeletesItsHusensAndShiftsLaterPagesDown() {
        val gone = storeHusen("gone", 20, 120, page = 0)
        val next = storeHusen("next", 20, 120, page = 1)
        val far = storeHusen("far", 20, 120, page = 10)
        val activity = CanvasJobSupport.launchCanvas()
        val dots = activity.findViewById<LinearLayout>(R.id.pagedotLayout)
        fun dotCount() = (0 until dots.childCount).count { dots.getChildAt(it) is ImageView }
        // The husen on page 10 yields 11 page dots, for pages 0 to 10, even though pages 2 to 9
        // hold nothing.
        assertEquals(11, dotCount())

        // Nothing copied, no subscription: photo, centre, align vertically, delete page.
        val menu = longPressCanvas(activity)
        assertEquals(4, menu.size)
        tap(activity, menu[3])
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        // The negative button cancels the delete: no row is marked deleted and no page is
        // renumbered.
        assertEquals(listOf(0L, 1L, 10L), listOf(gone, next, far).map { husenRow(it)["page"] })
        assertEquals(0L, husenRow(gone)["deleted"])

        tap(activity, longPressCanvas(activity)[3])
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // The row of the deleted page's husen still exists and is only marked deleted. Later pages
        // move down by one: next goes from 1 to 0, and far from 10 to 9.
        assertEquals(1L, husenRow(gone)["deleted"])
        assertEquals(listOf(0L, 9L), listOf(next, far).map { husenRow(it)["page"] })
        // After the shift, page 0 shows next.
        assertEquals(listOf(next), husensOnPage(activity).map { it.serial })
        assertEquals(10, dotCount())
        // canvasViews shrinks along with the dots, one canvas per page.
        assertEquals(10, activity.canvasViews.size)
    }

    @Test
    fun pasteLandsOnTheCurrentPageNotTheSourcePage() {
        val milk = storeHusen("buy milk", 20, 120, page = 0)
        val activity = CanvasJobSupport.launchCanvas()
        // Copy, at index 0, records milk from page 0 as copied.
        tap(activity, longPressHusen(activity, milk)[0])

        // The next-page button turns the page; frames() lets the pager's scroll finish before the
        // page number is read.
        val (x, y) = centreOf(activity.findViewById(R.id.nextPageBtn))
        CanvasJobSupport.tapWindow(activity, x, y)
        frames(activity)
        assertEquals(1, activity.getCurrentPage())
        tap(activity, longPressCanvas(activity)[1])

        val pasted = husensOnPage(activity).single()
        assertEquals("buy milk", husenRow(pasted.serial)["text"])
        // The copy takes the page shown at paste time, page 1, while the source stays on page 0.
        assertEquals(1L, husenRow(pasted.serial)["page"])
        assertEquals(0L, husenRow(milk)["page"])
    }

    @Test
    fun copiesTappedInTheHusenMenuAreCopiedTooInScreenOrder() {
        val top = storeHusen("top", 20, 60)
        val bottom = storeHusen("bottom", 20, 200)
        val activity = CanvasJobSupport.launchCanvas()

        // The pressed husen comes to the front, so the copies lie bottom, top.
        val menu = longPressHusen(activity, top)
        // The menu shows its own Husen copies in husenLayer; tapping one selects it for the job
        // along with the pressed husen.
        val copies = menu(activity).findViewById<FrameLayout>(R.id.husenLayer).children.filterIsInstance<Husen>().toList()
        assertEquals(listOf(bottom, top), copies.map { it.serial })
        tap(activity, copies[0])
        assertEquals(View.VISIBLE, copies[0].findViewById<View>(R.id.selected_check).visibility)
        tap(activity, menu[0])

        assertEquals(listOf(bottom, top), PropertyDirector.getInstance(context).copiedHusenSerials)
        // The stored serials keep the layer order, bottom then top, but the clipboard text follows
        // the order on screen: top (y 60) before bottom (y 200).
        assertEquals("top\nbottom", clipboardText())
    }

    @Test
    fun aDriftingFingerOpensNoMenuAndATouchBesideTheButtonsClosesItDoingNothing() {
        val milk = storeHusen("buy milk", 20, 120)
        val activity = CanvasJobSupport.launchCanvas()
        val decor = activity.window.decorView

        // Down, a 10 px drift, then held still: the drift already made it a drag.
        val downTime = SystemClock.uptimeMillis()
        // All three events share one downTime, so they form a single gesture at y 280.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 160f, MotionEvent.ACTION_MOVE to 170f, MotionEvent.ACTION_UP to 170f)) {
            // The 500 ms wait before UP matches longPressWindow's hold, so only the drift can
            // account for no menu opening.
            if (action == MotionEvent.ACTION_UP) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            decor.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 280f, 0))
        }
        TestSupport.idle()
        assertTrue(overlay(activity).isEmpty())

        longPressHusen(activity, milk)
        // (300, 280) lies beside the menu's buttons; the tap closes the menu without copying or
        // moving anything.
        CanvasJobSupport.tapWindow(activity, 300f, 280f)
        assertTrue("the menu closes", overlay(activity).isEmpty())
        assertTrue(PropertyDirector.getInstance(context).copiedHusenSerials.isEmpty())
        assertEquals(listOf(20f to 120f), husensOnPage(activity).map { it.x to it.y })
    }
}
