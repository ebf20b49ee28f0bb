/*
 * Sets up the dialog that confirms deleting husens. Cancel and yes each get a MainActivity handler
 * built with this object, and the handler reaches the activity and the PropertyDirector through
 * it.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface
import jp.velrilio.quickmemo.data.PropertyDirector
import org.jetbrains.anko.AlertBuilder

/**
 * 移動キャンセル時フラグとともにポジション調整するための準備を行うクラス
 */
internal class HusenDeleteConfirm(
        val activity: MainActivity,
        val director: PropertyDirector
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Not cancelable, so one button always runs, resetting the state to normal and closing the
        // trash can.
        builder.setCancelable(false)
        builder.negativeButton(android.R.string.cancel, MainActivityPositionAdjustmentNegative(this))
        builder.positiveButton(android.R.string.yes, MainActivityPositionAdjustmentPositive(this))
    }
}
