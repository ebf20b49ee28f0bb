package jp.velrilio.quickmemo

import android.content.DialogInterface
import jp.velrilio.quickmemo.data.Config

/**
 * 削除ボタンクリック時の処理
 */
internal class MainActivityPositionAdjustmentPositive(private val builder: HusenDeleteConfirm) :
        (DialogInterface) -> Unit {
    override fun invoke(autoSaveDialog: DialogInterface) {
        // Deletes the last edited husen, then resets the state to normal and closes the trash can.
        builder.activity.deleteHusen(builder.activity.lastEditTarget)
        builder.director.currentState = Config.HusenState.STATE_NORMAL
        builder.activity.closeTrashCan()
    }
}
