/*
 * Handles the cancel button of the Husen delete confirmation: it animates the last edited Husen
 * back to its saved position over 100 ms, then sets the director state to normal and closes the
 * trash can, even when there is no target.
 */
package jp.velrilio.quickmemo

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.DialogInterface
import jp.velrilio.quickmemo.data.Config

/**
 * 移動キャンセルボタンクリック時の処理
 */
internal class MainActivityPositionAdjustmentNegative(private val confirm: HusenDeleteConfirm) :
        (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        val target = confirm.activity.lastEditTarget
        if (target != null) {
            // When a target exists, lastEditHusenPos must be non-null, or the !! throws before any
            // state is reset.
            val pvhX = PropertyValuesHolder.ofFloat("x", target.x, confirm.activity.lastEditHusenPos!!.x)
            val pvhY = PropertyValuesHolder.ofFloat("y", target.y, confirm.activity.lastEditHusenPos!!.y)
            val animator = ObjectAnimator.ofPropertyValuesHolder(target, pvhX, pvhY)
            animator.duration = 100
            animator.start()
        }
        confirm.director.currentState = Config.HusenState.STATE_NORMAL
        confirm.activity.closeTrashCan()
    }
}
