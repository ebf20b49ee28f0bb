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
        private val builder: PaintPartsDeleteConfirm
) : (DialogInterface) -> Unit {

    /**
     * Animates the last edited paint part's imageX and imageY back to destPos over 100 ms.
     */
    override fun invoke(autoSaveDialog: DialogInterface) {
        val target = builder.activity.lastEditPaintPartsTarget
        if (target != null) {
            val pvhX = PropertyValuesHolder.ofFloat("imageX", target.imageX, builder.destPos.x)
            val pvhY = PropertyValuesHolder.ofFloat("imageY", target.imageY, builder.destPos.y)
            val animator = ObjectAnimator.ofPropertyValuesHolder(target, pvhX, pvhY)
            animator.duration = 100
            animator.start()
        }
        // Runs even without a target, so the state always returns to normal.
        builder.director.currentState = Config.HusenState.STATE_NORMAL
        builder.activity.closeTrashCan()
    }
}
