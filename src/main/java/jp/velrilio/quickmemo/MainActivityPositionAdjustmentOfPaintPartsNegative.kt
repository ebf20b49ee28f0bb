/*
 * Handles the cancel button of the paint-parts delete confirmation: it animates the last edited
 * paint part from its current image position to confirm.destPos over 100 ms, then sets the
 * director state to normal and closes the trash can, even when there is no target.
 */
package jp.velrilio.quickmemo

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.DialogInterface
import android.graphics.PointF
import jp.velrilio.quickmemo.data.Config

/**
 * 移動キャンセルボタンクリック時の処理
 */
internal class MainActivityPositionAdjustmentOfPaintPartsNegative(
        private val confirm: PaintPartsDeleteConfirm
) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        val target = confirm.activity.lastEditPaintPartsTarget
        if (target != null) {
            // ObjectAnimator looks up properties by name, so the target needs imageX and imageY
            // setters for this animation to move it.
            val pvhX = PropertyValuesHolder.ofFloat("imageX", target.imageX, confirm.destPos.x)
            val pvhY = PropertyValuesHolder.ofFloat("imageY", target.imageY, confirm.destPos.y)
            val animator = ObjectAnimator.ofPropertyValuesHolder(target, pvhX, pvhY)
            animator.duration = 100
            animator.start()
        }
        confirm.director.currentState = Config.HusenState.STATE_NORMAL
        confirm.activity.closeTrashCan()
    }
}
