/*
 * Shared Robolectric test helpers: resetSingletons wipes statics that outlive a test, and idle and
 * idleUntil drain the paused main looper, the latter waiting in real time for other threads.
 * launch sets up an activity and drains the looper after it, and drag and tap send synthetic touch
 * gestures whose events share one downTime.
 */
package jp.velrilio.quickmemo

import android.app.Activity
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.BillingClientUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import replacementserver.ReplacementServer

/** Helpers shared by the tests: fresh singletons, the replacement server, looper and touches. */
object TestSupport {

    /** The app keeps singletons in companion objects, which outlive one Robolectric test. */
    fun resetSingletons() {
        for (owner in listOf(PropertyDirector::class.java, BillingClientUtil::class.java)) {
            // getDeclaredField looks only on that class and throws NoSuchFieldException if the
            // field is renamed; set(null, ...) works because the field is static.
            val field = owner.getDeclaredField("_instance")
            field.isAccessible = true
            field.set(null, null)
        }
        // Its static instance keeps every earlier test's receivers.
        val broadcasts = LocalBroadcastManager::class.java.getDeclaredField("mInstance")
        broadcasts.isAccessible = true
        broadcasts.set(null, null)
    }

    fun startServer() = ReplacementServer.startOnce()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds (network callbacks arrive on it), at most 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round sleeps 20 ms of real time so other threads can post, then runs what they
        // posted.
        idle()
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        check(done()) { "condition not reached in 10 s" }
    }

    fun <T : Activity> launch(type: Class<T>): ActivityController<T> {
        val controller = Robolectric.buildActivity(type).setup()
        idle()
        return controller
    }

    /** Sends a touch sequence to [view]: DOWN at [from], MOVEs along the way, UP at [to] (view coordinates). */
    fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float, steps: Int = 5, holdMillis: Long = 0) {
        val downTime = SystemClock.uptimeMillis()
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        fun send(action: Int, x: Float, y: Float) {
            // Screen coordinates in getRawX/Y, the view's own in getX/Y.
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + location[0], y + location[1], 0)
            // offsetLocation moves only getX/Y: for a view at (100, 50), x = 10 gives rawX 110 and
            // getX 10.
            event.offsetLocation(-location[0].toFloat(), -location[1].toFloat())
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, fromX, fromY)
        // Tasks delayed from the DOWN fall due before the first MOVE.
        if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis))
        for (i in 1..steps) {
            // From 0 to 100 in 5 steps the MOVEs go to 20, 40, 60, 80 and 100; steps 0 sends none.
            send(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps)
        }
        send(MotionEvent.ACTION_UP, toX, toY)
        idle()
    }

    /** Whether [button] shows the image its selector gives for the selected state. */
    fun showsSelected(button: ImageView): Boolean {
        val states = button.drawable as StateListDrawable
        // Compares by identity with the drawable the selector maps to state_selected; the cast
        // throws unless the image is a StateListDrawable.
        return states.current === states.getStateDrawable(states.findStateDrawableIndex(intArrayOf(android.R.attr.state_selected)))
    }

    /**
     * A DOWN and an UP at one point, the centre by default: (50, 20) on a 100 × 40 view.
     */
    fun tap(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f) = drag(view, x, y, x, y, steps = 0)
}
