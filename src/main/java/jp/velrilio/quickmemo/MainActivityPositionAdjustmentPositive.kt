/*
 * Handles the delete button of the Husen delete confirmation: it deletes the activity's last
 * edited Husen, then sets the director state to normal and closes the trash can.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface
import jp.velrilio.quickmemo.data.Config

/**
 * 削除ボタンクリック時の処理
 */
internal class MainActivityPositionAdjustmentPositive(private val confirm: HusenDeleteConfirm) :
        (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        confirm.activity.deleteHusen(confirm.activity.lastEditTarget)
        confirm.director.currentState = Config.HusenState.STATE_NORMAL
        confirm.activity.closeTrashCan()
    }
}
