/*
 * Prepares MainActivity for canvas tests and drives it with window-level touches, reading results
 * back from both the live views and the USER_HUSEN table. Tests seed rows with storeHusen before
 * calling launchCanvas, then act through the touch helpers. Each touch is sent to the decor view,
 * so hit-testing, overlays and scroll containers handle it as they would a real finger.
 * husensOnPage and overlay read the view tree, while husenRow reads the database, so a test can
 * check that a job both moved a view and stored the change.
 */
package jp.velrilio.quickmemo

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.Husen
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowWindowManagerGlobal

/** Set-up and touch helpers for the canvas job tests (menus, context menus, photos, notes, lock). */
object CanvasJobSupport {

    /**
     * A getter, so each call returns the application of the test now running rather than one
     * captured when the object was first loaded.
     */
    val context get() = RuntimeEnvironment.getApplication()

    /**
     * A later launch: the first-launch guide was already seen, so it does not cover the canvas. The
     * window starts in touch mode, as on a phone launched by a tap; otherwise the first focusable
     * husen text takes focus and the pager scrolls away from the page to show it.
     */
    fun launchCanvas(): MainActivity {
        // Set before launching, so the guide is already marked as seen when the activity starts.
        PropertyDirector.getInstance(context).displayedHelpAlert = true
        // Canvases of earlier tests would otherwise still receive this test's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // The shadow's setter is not public, hence the reflection. It runs before launch so that
        // the window is created in touch mode.
        ShadowWindowManagerGlobal::class.java.getDeclaredMethod("setInTouchMode", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(null, true)
        return TestSupport.launch(MainActivity::class.java).get()
    }

    /** Stores a husen row as an earlier session would have left it (x, y and width in dp); returns its serial. */
    fun storeHusen(text: String, x: Int, y: Int, page: Int = 0, noteId: Int = 1, checked: Boolean = false): Int {
        // Seconds since the epoch, used for all three timestamp columns of the row.
        val now = System.currentTimeMillis() / 1000
        // insert returns the new row's serial as a Long, and toInt narrows it for the tests. The
        // width is always stored as 150.
        return SQLiteManager(context).insert("USER_HUSEN", listOf(
            "note_id" to noteId, "text" to text, "width" to 150, "bg_type" to "color", "bg_no" to 0xFFFFEE58.toInt(),
            "bg_name" to "", "text_color" to 0xFF000000.toInt(), "text_size" to 14, "x" to x, "y" to y, "page" to page,
            "create_time" to now, "update_time" to now, "checked" to (if (checked) 1 else 0), "depth" to 0,
            "depth_update_time" to now)).toInt()
    }

    /**
     * Reads the stored row directly; index 0 throws if no row has that serial, so a wrong serial
     * fails the test at once.
     */
    fun husenRow(serial: Int): Map<String, Any?> =
        SQLiteManager(context).select("SELECT * FROM USER_HUSEN WHERE serial = ?", arrayOf(serial))[0]

    /**
     * Covers only the page the pager shows: husens on other pages and non-husen children of that
     * canvas are left out.
     */
    fun husensOnPage(activity: MainActivity): List<Husen> =
        activity.canvasViews[activity.getCurrentPage()].children.filterIsInstance<Husen>().toList()

    /**
     * The tests find both context menus and the canvas menu among these children, so an empty list
     * means no menu is open.
     */
    fun overlay(activity: MainActivity): List<View> = activity.findViewById<FrameLayout>(R.id.ff_layout).children.toList()

    /** Centre of [view] in window coordinates. */
    fun centreOf(view: View): Pair<Float, Float> {
        // Window coordinates, the same frame that tapWindow dispatches in from the decor view.
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        return Pair(location[0] + view.width / 2f, location[1] + view.height / 2f)
    }

    /** A finger tap at ([x], [y]) in window coordinates, routed from the window's root like a real touch. */
    fun tapWindow(activity: MainActivity, x: Float, y: Float) = TestSupport.tap(activity.window.decorView, x, y)

    /** A finger held still for half a second at ([x], [y]), then lifted. */
    fun longPressWindow(activity: MainActivity, x: Float, y: Float) =
        TestSupport.drag(activity.window.decorView, x, y, x, y, steps = 0, holdMillis = 500)

    /** Taps an empty spot of the canvas (above the bottom strip, below the ad) and returns nothing. */
    fun tapEmptyCanvas(activity: MainActivity) {
        val decor = activity.window.decorView
        // Half the width and 60 % of the height; for example, a 320 by 480 window would be tapped
        // at (160, 288).
        tapWindow(activity, decor.width / 2f, decor.height * 0.6f)
    }
}
