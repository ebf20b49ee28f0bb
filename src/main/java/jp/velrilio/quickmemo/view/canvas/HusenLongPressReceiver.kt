/*
 * Turns a held touch on a husen into a long press. It flags the husen, ends its drag with an
 * END_DRAG local broadcast, switches it to context mode, then broadcasts SHOW_CONTEXTMENU with the
 * touch point and the serial. Both broadcasts are synchronous, so the husen is back on the canvas
 * before the menu is asked for.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.data.Config

/**
 * Runs 400 ms after a DOWN on the husen unless a drag or an UP removed it first. It puts the husen
 * back on the canvas and opens the husen context menu with this husen selected.
 */
class HusenLongPressReceiver(private val husen: Husen) : Runnable {
    override fun run() {
        // isLongPressed is set first, before either broadcast runs its receivers.
        husen.isLongPressed = true

        // The DOWN moved the husen into SuperTopView and blocked touches (START_MOVING_HUSEN).
        // END_DRAG puts it back on the current canvas and lifts the block, so the context menu,
        // which copies the husens of the canvas, finds it there.
        val endDragIntent = Intent()
        endDragIntent.putExtra("serial", husen.serial)
        endDragIntent.action = Config.END_DRAG
        LocalBroadcastManager.getInstance(husen.context).sendBroadcastSync(endDragIntent)

        // The rest of this touch is ignored by handleTouchEvent; ContextMenuView.close turns the
        // context mode off again.
        husen.isContextMode = true

        // x and y are the touch point in canvas coordinates.
        val intent = Intent()
        intent.action = Config.IntentKey.SHOW_CONTEXTMENU.name
        // _touchPoint is read with !!, so it must already be set when this runs.
        intent.putExtra("x", husen.x.toInt() + husen._touchPoint!!.x)
        intent.putExtra("y", husen.y.toInt() + husen._touchPoint!!.y)
        intent.putExtra("contextMenuType", ContextMenuView.kContextMenuType.kHusenContext)
        intent.putExtra(Config.IntentKey.SERIAL.name, husen.serial)
        LocalBroadcastManager.getInstance(husen.context).sendBroadcastSync(intent)
    }
}
