/*
 * Sets up the dialog that confirms deleting a paint part. Cancel and yes each get a MainActivity
 * handler built with this object, which carries the activity, destPos and the PropertyDirector to
 * those handlers.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface
import android.graphics.PointF
import jp.velrilio.quickmemo.data.PropertyDirector
import org.jetbrains.anko.AlertBuilder

/**
 * 移動キャンセル時フラグのリセットとともにポジション調整するための準備を行うクラス
 */
internal class PaintPartsDeleteConfirm(
        val activity: MainActivity,
        val destPos: PointF,
        val director: PropertyDirector
) : (AlertBuilder<out DialogInterface>) -> Unit {

    /**
     * Not cancelable, so a button always resets the state; destPos must hold a PointF for the
     * cancel path.
     */
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.setCancelable(false)
        builder.negativeButton(android.R.string.cancel, MainActivityPositionAdjustmentOfPaintPartsNegative(this))
        builder.positiveButton(android.R.string.yes, MainActivityPositionAdjustmentOfPaintPartsPositive(this))
    }
}
