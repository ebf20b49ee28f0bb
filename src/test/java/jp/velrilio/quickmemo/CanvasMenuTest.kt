package jp.velrilio.quickmemo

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
        return overlay(activity).filterIsInstance<CanvasMenuView>().single()
    }

    /** Opens the menu, taps the button [buttonId] and returns the class name of the screen it started. */
    private fun startedBy(activity: MainActivity, buttonId: Int): String? {
        val menu = openMenu(activity)
        val (x, y) = CanvasJobSupport.centreOf(menu.findViewById(buttonId))
        CanvasJobSupport.tapWindow(activity, x, y)
        assertTrue("the menu closes", overlay(activity).none { it is CanvasMenuView })
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun canvasMenuShowsNoteNameAndOpensEachScreen() {
        // The fifth slot holds "restore" instead of the default "backup", as chosen in the settings.
        SQLiteManager(CanvasJobSupport.context).update("UPDATE USER_MENU SET name = ? WHERE menu_index = ?", arrayOf("restore", 5))
        val activity = CanvasJobSupport.launchCanvas()

        assertEquals("note", openMenu(activity).findViewById<TextView>(R.id.noteNameText).text.toString())
        activity.onBackPressed()
        assertTrue(overlay(activity).none { it is CanvasMenuView })

        val expected = listOf(
            R.id.settingBtn to SettingActivity::class.java, R.id.helpBtn to UsageActivity::class.java,
            R.id.newsBtn to InfoActivity::class.java, R.id.inquiryBtn to InquiryActivity::class.java,
            R.id.menuButton1 to HusenListActivity::class.java, R.id.menuButton2 to BgSelectActivity::class.java,
            R.id.menuButton4 to ShareMailActivity::class.java, R.id.menuButton5 to SignInStandInActivity::class.java)
        for ((buttonId, screen) in expected) {
            assertEquals(screen.name, startedBy(activity, buttonId))
        }
    }
}
