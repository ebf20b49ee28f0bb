/*
 * Drives the app's screens from Robolectric tests the way a user reaches them. openCanvas launches
 * MainActivity, follow and followIntent build whatever activity the previous one started, and
 * returnTo pauses and resumes one of those earlier activities. Every activity built here is
 * recorded in the shared controllers map, which openCanvas clears, so returnTo only works for
 * activities opened since the latest openCanvas. The touch helpers turn view positions into a
 * container's coordinates and then let the main looper run through settle, so work the views post
 * takes effect before the caller asserts. The database helpers read and write rows through
 * SQLiteManager directly.
 */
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
import org.robolectric.RuntimeEnvironment
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.CanvasMenuView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers of the note-list and settings tests: reaching screens the way the app does, list rows, toolbar items. */
object ScreenSupport {

    /**
     * Read on every access rather than stored, so it always gives the application Robolectric
     * created for the running test.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * A new SQLiteManager on every call, so no handle is kept from one test to the next.
     */
    fun db() = SQLiteManager(context)

    /** Lets posted and delayed work (list clicks, animations) run for [millis] of clock time. */
    fun settle(millis: Long = 500) {
        TestSupport.idle()
        // After TestSupport.idle, advances the main looper's clock by millis, so delayed runnables
        // due within that window run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Keyed by activity instance so returnTo can find the controller that built it; filled by
     * openCanvas and followIntent.
     */
    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<*>>()

    /** The launcher activity with the replacement server up. */
    fun openCanvas(): MainActivity {
        TestSupport.startServer()
        // Drops controllers from an earlier launch, so returnTo throws NoSuchElementException for
        // any activity opened before this call.
        controllers.clear()
        val controller = TestSupport.launch(MainActivity::class.java)
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Comes back to [activity] (started by openCanvas or follow) after the screen above it closed: pause and resume. */
    fun returnTo(activity: Activity) {
        // getValue throws for an activity not built through this object; pause then resume replays
        // the callbacks an activity gets when the screen above it finishes.
        controllers.getValue(activity).pause().resume()
        settle()
    }

    /** Builds and starts the activity [from] asked for last (startActivity or startActivityForResult). */
    fun <T : Activity> follow(from: Activity): T {
        // nextStartedActivity removes the intent it returns, so a second follow for the same start
        // finds nothing and fails here.
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing started from ${from.javaClass.simpleName}")
        return followIntent(intent)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> followIntent(intent: Intent): T {
        // The class is loaded from the intent's explicit component, so an intent without a
        // component fails on the !!.
        val type = Class.forName(intent.component!!.className) as Class<T>
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is on screen before settle runs.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        settle()
        return controller.get()
    }

    /** Taps the canvas where it is empty, which opens the canvas menu. */
    fun openCanvasMenu(main: MainActivity): CanvasMenuView {
        val scroll = main.findViewById<View>(R.id.canvasScrollView)
        // Taps the horizontal centre a third of the way down the scroll view, a point expected to
        // reach the canvas itself rather than a husen.
        TestSupport.tap(scroll, scroll.width / 2f, scroll.height / 3f)
        // single() fails when the tap opened no menu or more than one.
        return findAll(main.findViewById(R.id.ff_layout), CanvasMenuView::class.java).single()
    }

    /** Opens the canvas menu and taps its button [buttonId]. */
    fun canvasMenu(main: MainActivity, buttonId: Int) {
        TestSupport.tap(openCanvasMenu(main).findViewById<ImageButton>(buttonId))
        settle()
    }

    /** The settings list, reached from the canvas menu's settings button. */
    fun openSettings(main: MainActivity = openCanvas()): jp.velrilio.quickmemo.view.setting.SettingActivity {
        canvasMenu(main, R.id.settingBtn)
        // Reads the start recorded on main, which is the settings activity the button asked for.
        return follow(main)
    }

    /** The row of [list] showing [text] (scrolling the list as a finger would until it is fully shown). */
    fun row(list: AbsListView, text: String, textId: Int = View.NO_ID): View {
        // A child counts only when one of its TextViews matches text (and textId when given) and
        // the child lies wholly inside the list, so a tap at its centre stays within the list.
        fun shown(): View? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { child ->
            findAll(child, TextView::class.java).any { it.text.toString() == text && (textId == View.NO_ID || it.id == textId) } &&
                child.top >= 0 && child.bottom <= list.height
        }
        shown()?.let { return it }
        // Scrolls up by thirds of the list's height until the first row is at the top; after that
        // the remaining iterations do nothing, because return@repeat only ends the current one.
        repeat(30) {
            if (list.firstVisiblePosition == 0 && (list.childCount == 0 || list.getChildAt(0).top >= 0)) return@repeat
            list.scrollListBy(-list.height / 3)
            // The short settle lets the list lay out its recycled children before the next check.
            settle(50)
        }
        // Then scrolls down by the same steps, checking before each, so about ten list heights are
        // searched before the error.
        repeat(30) {
            shown()?.let { return it }
            list.scrollListBy(list.height / 3)
            settle(50)
        }
        error("no row \"$text\" in the list")
    }

    /** A finger tap on the row of [list] showing [text] (in the TextView [textId] when given). */
    fun tapRow(list: AbsListView, text: String, textId: Int = View.NO_ID) {
        val row = row(list, text, textId)
        // row.left and row.top are relative to the list, so this tap lands on the row's centre in
        // the list's coordinates and goes through its item click handling.
        TestSupport.tap(list, row.left + row.width / 2f, row.top + row.height / 2f)
        settle()
    }

    /** Clicks a toolbar menu item as a tap on it does. */
    fun clickMenu(activity: Activity, itemId: Int) {
        // performIdentifierAction runs the item's action without touching a view, so it also
        // reaches items kept in the overflow.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0)
        settle()
    }

    /**
     * Depth first, parent before children, root included when it matches, children in index order.
     */
    fun <T : View> findAll(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) found.add(type.cast(v)!!)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    /**
     * isShown leaves out labels that are hidden themselves or sit inside a hidden parent.
     */
    fun texts(root: View): List<String> = findAll(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    /** One row of a query as strings. */
    fun query(sql: String, vararg args: Any): List<Map<String, Any?>> = db().select(sql, args)

    /** Taps [which] (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown last. */
    fun answerDialog(which: Int) {
        // getLatestAlertDialog can return a dialog already dismissed; the check stops the helper
        // from tapping a button of a closed dialog.
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() ?: error("no dialog")
        check(dialog.isShowing) { "the last dialog is not showing" }
        TestSupport.tap(dialog.getButton(which))
        settle()
    }

    /** Taps the passcode keypad digit by digit. */
    fun typePasscode(activity: Activity, code: String) {
        for (digit in code) {
            // Ids are looked up by the name pass<digit>Btn; getIdentifier returns 0 for a
            // character with no such button.
            val id = activity.resources.getIdentifier("pass${digit}Btn", "id", activity.packageName)
            TestSupport.tap(activity.findViewById(id))
        }
        settle()
    }

    /** Where [target]'s centre lies in [container]'s coordinates. */
    fun centreIn(container: View, target: View): Pair<Float, Float> {
        val c = IntArray(2).also { container.getLocationOnScreen(it) }
        val t = IntArray(2).also { target.getLocationOnScreen(it) }
        // Screen offsets cancel out: with the container at (0, 100) and a 40×20 target at (30,
        // 160), the result is (50, 70).
        return (t[0] - c[0] + target.width / 2f) to (t[1] - c[1] + target.height / 2f)
    }

    /** A tap on [target] delivered through [container] (its touch dispatch and interceptors). */
    fun tapWithin(container: View, target: View) {
        val (x, y) = centreIn(container, target)
        TestSupport.tap(container, x, y)
        settle()
    }

    /** A finger drag through [container] from [target]'s centre by (dx, dy), letting frames run between moves. */
    fun dragWithin(container: View, target: View, dx: Float, dy: Float, steps: Int = 12) {
        val (x, y) = centreIn(container, target)
        // One down time is shared by every event of the gesture, as MotionEvent expects for a
        // single stream.
        val downTime = android.os.SystemClock.uptimeMillis()
        val location = IntArray(2).also { container.getLocationOnScreen(it) }
        fun send(action: Int, px: Float, py: Float) {
            // Built at screen coordinates and then shifted back, so getX and getY are relative to
            // container while the raw values read as screen positions.
            val event = android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, px + location[0], py + location[1], 0)
            event.offsetLocation(-location[0].toFloat(), -location[1].toFloat())
            container.dispatchTouchEvent(event)
            event.recycle()
        }
        send(android.view.MotionEvent.ACTION_DOWN, x, y)
        settle(20)
        for (i in 1..steps) {
            // Moves are spread evenly: with dx -40 and 12 steps, each move adds about -3.3 px and
            // the twelfth reaches the full -40.
            send(android.view.MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps)
            settle(30)
        }
        send(android.view.MotionEvent.ACTION_UP, x + dx, y + dy)
        // The long settle lets any fling or animation started by the release finish.
        settle(1000)
    }

    /** A press held on [target] (through [container]) until the long press fires. */
    fun longPressWithin(container: View, target: View) {
        val (x, y) = centreIn(container, target)
        // A drag with no steps, held for 1000 ms at one point, which is longer than the platform's
        // default long-press timeout.
        TestSupport.drag(container, x, y, x, y, steps = 0, holdMillis = 1000)
        settle()
    }

    /** Subscribes the way a returning subscriber does: the store holds a purchase, settings -> plan -> restore. */
    fun subscribe(main: MainActivity) {
        // The purchase is staged a minute in the past and before settings open, so the restore on
        // the plan screen can find it.
        com.android.billingclient.api.BillingStandIn.stagePurchase(context, "jp.velrilio.quickmemo.subscribe", "token-note-list",
            System.currentTimeMillis() - 60_000, replacementserver.ReplacementServer.playSigningKey())
        val settings = openSettings(main)
        tapRow(settings.findViewById(R.id.expandableList), context.getString(R.string.plan_rowtitle))
        val plan = follow<Activity>(settings)
        // Waits until the subscribe button's text contains the currency sign, showing that product
        // details have loaded before restore is tapped.
        TestSupport.idleUntil { plan.findViewById<android.widget.Button>(R.id.subscribeBtn).text.contains("¥") }
        TestSupport.tap(plan.findViewById(R.id.restoreBtn))
        // Returns only once the billing helper reports the subscription.
        TestSupport.idleUntil { jp.velrilio.quickmemo.util.BillingClientUtil.getInstance(context).isSubscribed() }
    }

    /** The root views of every window on screen, newest last (dialogs, popups, context menus). */
    fun windowViews(): List<View> = android.view.WindowManagerGlobal.getInstance().windowViews

    /** Taps the entry [text] of the menu (context menu popup or dialog list) shown last. */
    fun tapMenuEntry(text: String) {
        // Windows are searched newest first, so the latest menu containing text wins over an older
        // list with the same entry.
        val menu = windowViews().reversed().flatMap { findAll(it, android.widget.ListView::class.java) }
            .first { list -> texts(list).contains(text) }
        tapRow(menu, text)
    }

    /** Stores a husen row as the canvas does (INSERT_HUSEN_FULL) and returns its serial. */
    fun addHusen(noteId: Int, text: String, page: Int, y: Int = 10, checked: Int = 0,
                 created: Long = System.currentTimeMillis() / 1000, updated: Long = created): Int {
        // Only noteId, text, y, page, checked and the two times vary; every other value is the
        // same for every row this helper writes.
        db().update(jp.velrilio.quickmemo.data.SQL.INSERT_HUSEN_FULL,
            arrayOf(noteId, text, 200, "color", 0xFFFF00, "", 0, 16, 10, y, page, created, updated, checked, 1, created))
        // The row just inserted has the highest serial; the value goes through its string form, so
        // any numeric type the query returns becomes an Int.
        return query("SELECT max(serial) as serial FROM USER_HUSEN")[0]["serial"].toString().toInt()
    }

    /** The husen [serial] as the canvas of [main] shows it. */
    fun canvasHusen(main: MainActivity, serial: Int): jp.velrilio.quickmemo.view.canvas.Husen {
        val all = findAll(main.window.decorView, jp.velrilio.quickmemo.view.canvas.Husen::class.java)
        // The error lists the serials drawn on the canvas and every stored row, telling a row
        // never stored apart from one not drawn.
        return all.singleOrNull { it.serial == serial } ?: error("no husen $serial on the canvas: ${all.map { it.serial }}, rows " +
            query("SELECT serial, note_id, page, deleted FROM USER_HUSEN"))
    }

    /** The settings row titled [title] opened from the canvas menu's settings. */
    fun <T : Activity> openSettingRow(main: MainActivity, title: Int): T {
        val settings = openSettings(main)
        // Restricting the match to R.id.settingText hits the row's title, not another label with
        // the same words.
        tapRow(settings.findViewById(R.id.expandableList), context.getString(title), R.id.settingText)
        return follow(settings)
    }
}
