/*
 * Handles the delete button of the paint-parts confirmation: it deletes the activity's last edited
 * paint part, then sets the director state to normal and closes the trash can.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface
import jp.velrilio.quickmemo.data.Config

/**
 * 削除ボタンクリック時の処理
 */
internal class MainActivityPositionAdjustmentOfPaintPartsPositive(
        private val confirm: PaintPartsDeleteConfirm
) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        confirm.activity.deletePhoto(confirm.activity.lastEditPaintPartsTarget)
        confirm.director.currentState = Config.HusenState.STATE_NORMAL
        confirm.activity.closeTrashCan()
    }
}
