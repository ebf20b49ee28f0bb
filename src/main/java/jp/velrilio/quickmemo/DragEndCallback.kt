/*
 * Runs when a husen drag ends. It writes the husen's new state to the database, unlocks the husen
 * and refreshes the page control display.
 */
package jp.velrilio.quickmemo

import android.content.Context

import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.Husen

/**
 * Saves a husen after a change and unlocks it. The trash can stays open while in the deleting
 * state.
 */
class DragEndCallback(private val activity: MainActivity,
                        private val context:Context,
                        private val husen:Husen
) : () -> Unit {

    override fun invoke() {
        // 付箋をDBに更新
        SQLiteManager(context).updateHusen(husen, false)
        // The husen is unlocked only after the database write, so the row holds the state the drag
        // left.
        husen.isLock = false

        activity.updatePageControlDisplay()

        // 現在削除モード以外であればゴミ箱を閉じる
        if(PropertyDirector.getInstance(context).currentState != Config.HusenState.STATE_DELETING) {
            activity.closeTrashCan()
        }
    }
}
