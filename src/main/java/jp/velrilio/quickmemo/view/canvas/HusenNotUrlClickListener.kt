/*
 * Hands on to the husen's handleTouchEvent the touches that the text view's link movement method
 * keeps, each moved into the husen's own coordinates. A tap on a link first sets isLinkClicked,
 * drops the pending long press and sends END_DRAG, and only then is the event handed on.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Intent
import android.view.MotionEvent
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.common.MutableLinkMovementMethod
import jp.velrilio.quickmemo.data.Config

/**
 * The husen's text view has a link movement method, so it takes every touch over the text and the
 * husen's own onTouch never sees them. The movement method reports each of those touches here,
 * and they are handed on to the husen in its own coordinates.
 */
class HusenNotUrlClickListener(private val husen: Husen) : MutableLinkMovementMethod.OnNotUrlClickListener {
    override fun onClick(tv: TextView, event: MotionEvent, touchUrlText: Boolean) {
        // True only for the UP of a tap that opened a link; handleTouchEvent then skips the edit.
        husen.isLinkClicked = touchUrlText
        if (touchUrlText) {
            // The link tap ends the touch as a drag ends: no long press, and END_DRAG puts the
            // husen back from SuperTopView onto the canvas.
            husen.longPressHandler.removeCallbacks(husen.longPressReceiver)
            val intent = Intent()
            intent.putExtra("serial", husen.serial)
            intent.action = Config.END_DRAG
            // sendBroadcastSync delivers to the receivers before it returns, so the husen is back
            // on the canvas before handleTouchEvent below sees this event.
            LocalBroadcastManager.getInstance(husen.context).sendBroadcastSync(intent)
        }

        // The event is in the text view's coordinates; a copy is moved into the husen's.
        val husenEvent = MotionEvent.obtain(event)
        // Example: a text view at left 8 and top 12 moves a touch at (5, 3) to (13, 15).
        husenEvent.offsetLocation(tv.left.toFloat(), tv.top.toFloat())
        husen.handleTouchEvent(husenEvent)
        husenEvent.recycle()
    }
}
