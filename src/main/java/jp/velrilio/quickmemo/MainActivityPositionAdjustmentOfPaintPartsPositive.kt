package jp.velrilio.quickmemo

import android.content.DialogInterface
import jp.velrilio.quickmemo.data.Config

/**
 * 削除ボタンクリック時の処理
 */
internal class MainActivityPositionAdjustmentOfPaintPartsPositive(
        private val builder: PaintPartsDeleteConfirm
) : (DialogInterface) -> Unit {

    override fun invoke(autoSaveDialog: DialogInterface) {
        // Removes the last edited paint part with deletePhoto, then returns to normal state.
        builder.activity.deletePhoto(builder.activity.lastEditPaintPartsTarget)
        builder.director.currentState = Config.HusenState.STATE_NORMAL
        builder.activity.closeTrashCan()
    }
}
