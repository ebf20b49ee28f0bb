package jp.velrilio.quickmemo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.CanvasMenuView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers of the note-list and settings tests: reaching screens the way the app does, list rows, toolbar items. */
object ScreenSupport {

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun db() = SQLiteManager(context)

    /** Lets posted and delayed work (list clicks, animations) run for [millis] of clock time. */
    fun settle(millis: Long = 500) {
        TestSupport.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** The launcher activity with the replacement server up. */
    fun openCanvas(): MainActivity {
        TestSupport.startServer()
        return TestSupport.launch(MainActivity::class.java).get()
    }

    /** Builds and starts the activity [from] asked for last (startActivity or startActivityForResult). */
    fun <T : Activity> follow(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing started from ${from.javaClass.simpleName}")
        return followIntent(intent)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> followIntent(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** Taps the canvas where it is empty (opens the canvas menu), then the menu button [buttonId]. */
    fun canvasMenu(main: MainActivity, buttonId: Int) {
        val scroll = main.findViewById<View>(R.id.canvasScrollView)
        TestSupport.tap(scroll, scroll.width / 2f, scroll.height / 3f)
        val menu = findAll(main.findViewById(R.id.ff_layout), CanvasMenuView::class.java).single()
        TestSupport.tap(menu.findViewById<ImageButton>(buttonId))
        settle()
    }

    /** The settings list, reached from the canvas menu's settings button. */
    fun openSettings(main: MainActivity = openCanvas()): jp.velrilio.quickmemo.view.setting.SettingActivity {
        canvasMenu(main, R.id.settingBtn)
        return follow(main)
    }

    /** The row of [list] showing [text] (scrolling the list down until it is laid out). */
    fun row(list: AbsListView, text: String): View {
        repeat(30) {
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                if (findAll(child, TextView::class.java).any { it.text.toString() == text } &&
                    child.bottom <= list.height) return child
            }
            list.scrollListBy(list.height / 3)
            settle(50)
        }
        error("no row \"$text\" in the list")
    }

    /** A finger tap on the row of [list] showing [text]. */
    fun tapRow(list: AbsListView, text: String) {
        val row = row(list, text)
        TestSupport.tap(list, row.left + row.width / 2f, row.top + row.height / 2f)
        settle()
    }

    /** Clicks a toolbar menu item as a tap on it does. */
    fun clickMenu(activity: Activity, itemId: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0)
        settle()
    }

    fun <T : View> findAll(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) found.add(type.cast(v)!!)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    fun texts(root: View): List<String> = findAll(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    /** One row of a query as strings. */
    fun query(sql: String, vararg args: Any): List<Map<String, Any?>> = db().select(sql, args)
}
