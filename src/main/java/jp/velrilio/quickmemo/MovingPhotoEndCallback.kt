/*
 * Runs when a photo drag on the canvas ends. It saves the PaintPartsView through savePhotoStatus,
 * refreshes the page control display and closes the trash can unless a delete is under way.
 */
package jp.velrilio.quickmemo

import android.content.Context
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.PaintPartsView

internal class MovingPhotoEndCallback// コンストラクタ
(private val activity: MainActivity, private val paintParts: PaintPartsView, private val context: Context) : ()->Unit {

    override fun invoke() {
        SQLiteManager(this.activity).savePhotoStatus(this.paintParts)
        this.activity.updatePageControlDisplay()
        // Leaves the trash can open during STATE_DELETING, because the delete flow closes it
        // itself once its animation ends.
        if (PropertyDirector.getInstance(this.context).currentState !== Config.HusenState.STATE_DELETING) {
            this.activity.closeTrashCan()
        }
    }
}
