/*
 * Animator listener for a Husen alignment animation; when the animation ends it hands the Husen
 * and its height to MainActivity.positionAdjustment along with an end action that later saves it.
 */
package jp.velrilio.quickmemo

import android.animation.Animator
import jp.velrilio.quickmemo.view.canvas.Husen

/**
 * 付箋を整列実行用のリスナ
 */
class MainActivityAlignHusenListener(
        /**
         * アクティビティ
         */
        val activity: MainActivity,
        /**
         * 移動対象の付箋
         */
        val targetHusen: Husen) : Animator.AnimatorListener {


    /**
     * Start, cancel and repeat are left empty, so only the end event does any work.
     */
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // 指定位置にメモポジションを調整する
        activity.positionAdjustment(targetHusen, targetHusen.height, false, MainActivityAlignHusenEndAction(this))
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
