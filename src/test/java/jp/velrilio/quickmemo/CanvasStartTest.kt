/*
 * Launches MainActivity and checks what note 1's canvas shows at start. It then recreates the
 * activity and changes a setting, to check that the views of the first instance no longer react.
 * The second test keeps references to the old activity's strip items and page dot, and compares
 * them after the new instance has saved the setting.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.guide.GuideFragmentDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C1: the launcher opens note 1's canvas with its background, bottom strip, page dots and the guide. */
@RunWith(RobolectricTestRunner::class)
class CanvasStartTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    @Test
    fun launcherOpensCanvasOfNoteOne() {
        val activity = TestSupport.launch(MainActivity::class.java).get()

        // Child 1 of bgLayout must carry a background drawable.
        assertNotNull(activity.findViewById<FrameLayout>(R.id.bgLayout).getChildAt(1).background)
        val strip = activity.findViewById<CanvasBottomView>(R.id.canvas_bottom_view)
        // Only Husen children count, because the strip may hold other views.
        val stock = (0 until strip.childCount).map { strip.getChildAt(it) }.filterIsInstance<Husen>()
        assertTrue("husen kinds in the bottom strip", stock.isNotEmpty())
        assertTrue(activity.findViewById<LinearLayout>(R.id.pagedotLayout).childCount > 0)
        assertTrue(activity.findViewById<android.view.View>(R.id.folderbtn).isShown)
        val guide = activity.supportFragmentManager.fragments.filterIsInstance<GuideFragmentDialog>()
        assertEquals(1, guide.size)
        // The guide is a DialogFragment whose dialog must be on screen.
        assertTrue((guide[0] as DialogFragment).dialog!!.isShowing)
    }

    @Test
    fun aTurnedCanvasLeavesNoOldStripOrPageDotsListening() {
        val controller = TestSupport.launch(MainActivity::class.java)
        val old = controller.get()
        // Husen views, their widths and a page dot are captured from the instance that is about to
        // be replaced.
        val oldStock = ScreenSupport.findAll(old.findViewById(R.id.canvas_bottom_view), Husen::class.java)
        val oldWidths = oldStock.map { it.layoutParams.width }
        val oldDots = old.findViewById<LinearLayout>(R.id.pagedotLayout)
        val oldDot = oldDots.getChildAt(1)
        // The phone is turned; then the default husen width changes in the settings.
        controller.recreate()
        TestSupport.idle()
        val screen = ScreenSupport.openSettingRow<Activity>(controller.get(), R.string.settingRowDefaultHusenWidth)
        // Dragging the width handle 40 px left and saving changes the default husen width.
        ScreenSupport.dragWithin(screen.findViewById(R.id.bgLayout), screen.findViewById(R.id.husen_width_change_button), -40f, 0f)
        ScreenSupport.clickMenu(screen, R.id.action_save)
        // The same dot object and unchanged widths show that nothing rebuilt or resized the
        // replaced activity's views.
        assertSame(oldDot, oldDots.getChildAt(1))
        assertEquals(oldWidths, oldStock.map { it.layoutParams.width })
    }
}
