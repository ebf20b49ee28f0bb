/*
 * Checks the canvas menu that a tap on the empty canvas opens: the note name it shows, Back
 * closing it, the screen each button starts, and the delete-checked job. Every button is tapped
 * through the window at its centre. After the tap the menu must be gone, and shadowOf(activity)
 * reports the activity that was started. One test rewrites a USER_MENU slot before launch, so a
 * non-default entry is covered.
 */
package jp.velrilio.quickmemo

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.SignInStandInActivity
import jp.velrilio.quickmemo.CanvasJobSupport.overlay
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.CanvasMenuView
import jp.velrilio.quickmemo.view.info.InfoActivity
import jp.velrilio.quickmemo.view.setting.SettingActivity
import jp.velrilio.quickmemo.view.setting.bg.BgSelectActivity
import jp.velrilio.quickmemo.view.setting.explain.UsageActivity
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListActivity
import jp.velrilio.quickmemo.view.setting.inquiry.InquiryActivity
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** C9, C10: the canvas menu that a tap on the empty canvas opens. */
@RunWith(RobolectricTestRunner::class)
class CanvasMenuTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    private fun openMenu(activity: MainActivity): CanvasMenuView {
        CanvasJobSupport.tapEmptyCanvas(activity)
        // single() fails unless exactly one canvas menu opened.
        return overlay(activity).filterIsInstance<CanvasMenuView>().single()
    }

    /** Opens the menu, taps the button [buttonId] and returns the class name of the screen it started. */
    private fun startedBy(activity: MainActivity, buttonId: Int): String? {
        val menu = openMenu(activity)
        // Opens a fresh menu on every call, because each button tap closes it.
        val (x, y) = CanvasJobSupport.centreOf(menu.findViewById(buttonId))
        CanvasJobSupport.tapWindow(activity, x, y)
        assertTrue("the menu closes", overlay(activity).none { it is CanvasMenuView })
        // nextStartedActivity consumes the intent, so each call sees only what this tap started;
        // it is null when nothing was started.
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun canvasMenuShowsNoteNameAndOpensEachScreen() {
        // The fifth slot holds "restore" instead of the default "backup", as chosen in the settings.
        SQLiteManager(CanvasJobSupport.context).update("UPDATE USER_MENU SET name = ? WHERE menu_index = ?", arrayOf("restore", 5))
        val activity = CanvasJobSupport.launchCanvas()

        // The default note shows the name "note".
        assertEquals("note", openMenu(activity).findViewById<TextView>(R.id.noteNameText).text.toString())
        activity.onBackPressed()
        assertTrue(overlay(activity).none { it is CanvasMenuView })

        val expected = listOf(
            R.id.settingBtn to SettingActivity::class.java, R.id.helpBtn to UsageActivity::class.java,
            R.id.newsBtn to InfoActivity::class.java, R.id.inquiryBtn to InquiryActivity::class.java,
            R.id.menuButton1 to HusenListActivity::class.java, R.id.menuButton2 to BgSelectActivity::class.java,
            R.id.menuButton4 to ShareMailActivity::class.java, R.id.menuButton5 to SignInStandInActivity::class.java)
        // Each pair reopens the menu. menuButton3 is left out because it deletes husens rather
        // than opening a screen.
        for ((buttonId, screen) in expected) {
            assertEquals(screen.name, startedBy(activity, buttonId))
        }
    }

    @Test
    fun checkedHusensGoToTrashFromCanvasMenu() {
        val checked = CanvasJobSupport.storeHusen("buy milk", 20, 120)
        val kept = CanvasJobSupport.storeHusen("call home", 20, 300)
        val activity = CanvasJobSupport.launchCanvas()
        val husen = CanvasJobSupport.husensOnPage(activity).single { it.serial == checked }

        // Tap the right edge strip of the husen.
        val location = IntArray(2).also { husen.getLocationInWindow(it) }
        // 4 px inside the right edge, at half height; a tap on this strip toggles the check.
        CanvasJobSupport.tapWindow(activity, location[0] + husen.width - 4f, location[1] + husen.height / 2f)
        assertEquals(View.VISIBLE, husen.findViewById<ImageView>(R.id.husen_checked).visibility)
        // The check is stored right away, not only shown.
        assertEquals(1L, CanvasJobSupport.husenRow(checked)["checked"])

        // Canvas menu, third slot: delete checked. The husen flies to the trash and the alert asks.
        val menu = openMenu(activity)
        val (x, y) = CanvasJobSupport.centreOf(menu.findViewById(R.id.menuButton3))
        CanvasJobSupport.tapWindow(activity, x, y)
        // Advances the main looper by 300 ms before the alert is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        // Only the unchecked husen stays on the page. The checked one's row is marked deleted but
        // can still be read.
        assertEquals(listOf(kept), CanvasJobSupport.husensOnPage(activity).map { it.serial })
        assertEquals(1L, CanvasJobSupport.husenRow(checked)["deleted"])
        assertEquals(0L, CanvasJobSupport.husenRow(kept)["deleted"])
    }
}
