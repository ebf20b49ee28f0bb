/*
 * Robolectric tests of the husen kinds screen, HusenListActivity, and of the CanvasBottomView
 * strip it carries. Each test opens the screen either from the canvas through its setting row or
 * by a direct launch. It then acts on the screen with taps, clicks and drags, and checks the
 * adapter's items, the strip's slots, the database rows and the values kept by PropertyDirector.
 * The helpers below read rows by adapter position and turn a strip slot index into a tap point.
 * One test cuts the network with the standard https proxy properties, and one uploads to the share
 * server through ShareServer.
 */
package jp.velrilio.quickmemo

import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.ScreenSupport.db
import jp.velrilio.quickmemo.ScreenSupport.query
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListActivity
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListAdapter
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** S3: the husen kinds screen (image, colour and favourite segments) and the bottom strip it fills. */
@RunWith(RobolectricTestRunner::class)
// A phone tall enough for the list to show four rows above the preview and the strip.
@Config(qualifiers = "w360dp-h780dp")
class HusenKindsTest {
    @Before
    fun setUp() {
        // Runs before each test, so every test starts from TestSupport's reset of the singletons
        // instead of from what an earlier test left in them.
        TestSupport.resetSingletons()
    }

    /**
     * These are getters, not stored fields, so each use asks ScreenSupport and
     * PropertyDirector.getInstance again and follows whatever instances exist after the reset.
     */
    private val context get() = ScreenSupport.context
    private val pd get() = PropertyDirector.getInstance(context)

    /**
     * Formats a background as "bgType bgNo bgName", the same shape the tests build from database
     * rows: system, 0 and img26 give "system 0 img26". The !! makes an empty slot fail with an
     * exception instead of comparing as text.
     */
    private fun show(bg: HusenBgData?) = "${bg!!.bgType} ${bg.bgNo} ${bg.bgName}"

    private fun rows(kinds: HusenListActivity) = kinds.findViewById<RecyclerView>(R.id.husenListView)

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the cast
     * fails there; the tall screen set in Config keeps the positions used here on screen.
     */
    private fun holder(kinds: HusenListActivity, position: Int) =
        rows(kinds).findViewHolderForAdapterPosition(position) as HusenListViewHolder

    /**
     * Reads every adapter item, laid out or not, so the order checked is the adapter's own order.
     */
    private fun listed(kinds: HusenListActivity) =
        (rows(kinds).adapter as HusenListAdapter).itemList.map { it.husenBgData.bgName }

    /** A finger tap on the strip's slot [index] (the strip centres husenNum slots left of the folder button). */
    private fun tapSlot(strip: CanvasBottomView, index: Int) {
        // Slot and button widths are dimension resources in pixels; the slots sit side by side
        // after a margin that centres the slot row plus the folder button across the screen width.
        val width = context.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)
        // Integer division: with screenWidth 1080, husenNum 5, width 160 and a button width of
        // 120, the margin is (1080 - 800 - 120) / 2 = 80.
        val margin = (pd.screenWidth - pd.husenNum * width - context.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH)) / 2
        // Taps the middle of the slot, vertically centred on the strip; index 2 in the example
        // above lands at x = 80 + 320 + 80 = 480.
        TestSupport.tap(strip, margin + width * index + width / 2f, strip.height / 2f)
    }

    @Test
    fun pickedColourAndImageFillStripSlotsAndCompleteChangesTheCanvasStrip() {
        val main = ScreenSupport.openCanvas()
        val kinds = ScreenSupport.openSettingRow<HusenListActivity>(main, R.string.settingRowHusenKind)
        // Rows exist only once loading ends; tapping before that would find no view holder.
        TestSupport.idleUntil { !kinds.nowLoading }
        val strip = kinds.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)

        // The expected colour entry in show's format: bgType color, the literal's low 32 bits as
        // an Int for bgNo, and an empty bgName, which leaves the trailing space.
        val yellow = "color ${0xFFDECE3C.toInt()} "

        TestSupport.tap(kinds.findViewById(R.id.segmentColor))
        tapSlot(strip, 2)
        // Slot 2's row as saved before any change; tapping the slot must load that background into
        // the preview husen.
        val slot2 = db().getHusenListBg(pd.noteId)[2]
        assertEquals("${slot2.bg_type} ${slot2.bg_no} ${slot2.bg_name}", show(kinds.sampleHusen.getHusenBgData()))
        // Row 3 of the colour segment replaces the selected slot's background in the strip at
        // once, before anything is saved.
        TestSupport.tap(holder(kinds, 3).itemView)
        assertEquals(yellow, show(strip.getHusenBgData(2)))
        TestSupport.tap(kinds.findViewById(R.id.segmentImage))
        tapSlot(strip, 0)
        TestSupport.tap(holder(kinds, 1).itemView)
        assertEquals("system 0 img26", show(strip.getHusenBgData(0)))

        // Complete finishes the screen and writes the strip into the note's rows, as the checks on
        // saved and on the canvas strip show.
        TestSupport.tap(kinds.findViewById(R.id.completeBtn))
        assertTrue(kinds.isFinishing)
        val saved = db().getHusenListBg(pd.noteId)
        assertEquals(listOf("system 0 img26", yellow), listOf(saved[0], saved[2]).map { "${it.bg_type} ${it.bg_no} ${it.bg_name}" })
        val canvasStrip = main.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
        assertEquals(listOf("system 0 img26", yellow), listOf(0, 2).map { show(canvasStrip.getHusenBgData(it)) })
        // The segment shown last, the image one, is remembered as index 1.
        assertEquals(1, pd.lastSelectedHusenListSegmentIndex)
    }

    @Test
    fun aSharePageThatCannotLoadLeavesTheScreenWaitingForNoPage() {
        val main = ScreenSupport.openCanvas()
        // No network: connections go through a proxy port that nothing listens on.
        val deadPort = java.net.ServerSocket(0).use { it.localPort }
        // HTTPS connections made with the platform's URL classes go through the proxy named by
        // these standard properties.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", deadPort.toString())
        try {
            // The screen opens on the share segment, which asks for its first page.
            val kinds = ScreenSupport.openSettingRow<HusenListActivity>(main, R.string.settingRowHusenKind)
            TestSupport.idleUntil { !kinds.nowLoading }
            assertEquals(View.INVISIBLE, kinds.findViewById<View>(R.id.progressBar).visibility)
        } finally {
            // Cleared in finally so later tests reach the network directly, even when an assertion
            // above failed.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    fun aSharePageArrivingAfterTheFavouritesWerePickedStaysOutOfThem() {
        val main = ScreenSupport.openCanvas()
        // A shared image exists, so a share reply that leaked into the favourites list would add a
        // row.
        ShareServer.upload(ShareServer.register("kinds" + java.util.UUID.randomUUID().toString().take(8)), 0)
        // Index 3 makes the screen open on the favourites segment, which is empty here.
        pd.lastSelectedHusenListSegmentIndex = 3
        val kinds = ScreenSupport.openSettingRow<HusenListActivity>(main, R.string.settingRowHusenKind)
        assertEquals(listOf<String>(), listed(kinds))

        // Share, then favourites again once the share page is back but before the screen took it in.
        kinds.findViewById<View>(R.id.segmentShare).performClick()
        // Gives the share reply time to come back while the main looper does not run; the idle
        // below delivers it after favourites was chosen again.
        Thread.sleep(1500)
        kinds.findViewById<View>(R.id.segmentFavorite).performClick()
        TestSupport.idle()
        assertEquals(listOf<String>(), listed(kinds))
        assertEquals(View.INVISIBLE, kinds.findViewById<View>(R.id.progressBar).visibility)
    }

    /** A shared image kept on the device, as picking or starring it leaves it. */
    private fun keepImage(path: String) {
        // The same folder and relative path the app looks images up by; mkdirs creates subfolders
        // such as fav.
        val file = File(context.filesDir, "image/canvas/husen/img/$path")
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }

    /** A favourite as the share screen's star leaves it. */
    private fun favourite(path: String, created: Long) {
        keepImage(path)
        // Inserts the path and the creation time into the favourites table.
        db().update(SQL.INSERT_USER_ADDED_HUSEN, arrayOf(path, created))
    }

    @Test
    fun favouritesListStarredAndUsedImagesAndADragReordersThem() {
        // Created times 300, 200 and 100: the list shows a, b, c, newest created first.
        favourite("fav/a.jpg", 300)
        favourite("fav/b.jpg", 200)
        favourite("fav/c.jpg", 100)
        // Another note's strip uses an image that is no favourite.
        val work = db().addNote(1, "Work", false)
        keepImage("fav/d.jpg")
        db().update(SQL.INSERT_USER_HUSEN_LIST, arrayOf(work, 0, "user", 0, "fav/d.jpg"))
        pd.lastSelectedHusenListSegmentIndex = 3
        val kinds = TestSupport.launch(HusenListActivity::class.java).get()
        // Starred images come first, then d, which only the Work note's strip uses.
        assertEquals(listOf("fav/a.jpg", "fav/b.jpg", "fav/c.jpg", "fav/d.jpg"), listed(kinds))
        assertEquals(listOf(true, false), listOf(0, 3).map { TestSupport.showsSelected(holder(kinds, it).favoriteBtn) })

        // Unstarring b removes it from the table at once; it stays listed until the screen
        // reloads.
        TestSupport.tap(holder(kinds, 1).favoriteBtn)
        assertEquals(listOf("fav/a.jpg", "fav/c.jpg"), query(SQL.SELECT_USER_ADDED_HUSEN).map { it["path"] })
        // Down from the first row past the third; a drag beyond the list's edge would scroll it endlessly.
        val first = holder(kinds, 0)
        // A drag of 2.2 row heights on row 0's handle moves a past two rows: a, b, c, d becomes b,
        // c, a, d.
        ScreenSupport.dragWithin(rows(kinds), first.rightSideBtn, 0f, 2.2f * first.itemView.height)
        assertEquals(listOf("fav/b.jpg", "fav/c.jpg", "fav/a.jpg", "fav/d.jpg"), listed(kinds))
        assertEquals(listOf("fav/c.jpg", "fav/a.jpg"), query(SQL.SELECT_USER_ADDED_HUSEN).map { it["path"] })

        // A new screen lists c, a, then d; b, neither starred nor used, is gone.
        val reopened = TestSupport.launch(HusenListActivity::class.java).get()
        assertEquals(listOf("fav/c.jpg", "fav/a.jpg", "fav/d.jpg"), listed(reopened))
    }
}
