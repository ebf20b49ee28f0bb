/*
 * Once an animation on one Husen ends, asks MainActivity to adjust that Husen's position by its
 * current height, passing a callback that saves it through SQLiteManager; the start, repeat and
 * cancel callbacks do nothing.
 */
package jp.velrilio.quickmemo

import android.animation.Animator

import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.Husen

class VerticalAlignAnimatorListener(private val activity: MainActivity,
                                    private val targetHusen: Husen ): Animator.AnimatorListener{

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        // アニメーション終了後に位置調整とDB更新を行う
        activity.positionAdjustment(targetHusen, targetHusen.height, false){
            SQLiteManager(activity).updateHusen(this.targetHusen, false)
        }
    }

    /**
     * Animator still calls onAnimationEnd after a cancel, so a cancelled animation is also
     * adjusted and saved.
     */
    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
