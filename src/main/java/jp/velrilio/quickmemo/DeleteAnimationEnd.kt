/*
 * Finishes the drag-to-trash flow once the trash can's shrink animation ends. When the deleteAlert
 * setting is on, a dialog that cannot be dismissed either deletes every husen in
 * activity.deleteTargets or animates each one back to its saved position and stores it there. When
 * the setting is off, the targets are deleted at once. Every path closes the trash can and sets
 * PropertyDirector's state back to STATE_NORMAL. On the cancel path the first return animation
 * does the closing.
 */
package jp.velrilio.quickmemo

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import org.jetbrains.anko.alert

/**
 * Runs when the trash-can shrink animation ends. Only the listener with targetIndex 0 acts, so the
 * dialog and deletion happen once even when several listeners are attached.
 */
class DeleteAnimationEnd // コンストラクタの定義
(private val activity: MainActivity, private val targetIndex: Int) : Animator.AnimatorListener {

    // Only the end of the animation is handled. Start, cancel and repeat do nothing.
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {

        // ゴミ箱が完全に縮まってか削除処理を行う
        if (targetIndex == 0) {
            // With deleteAlert off, the targets are deleted without asking, in the else branch
            // below.
            if (PropertyDirector.getInstance(activity).deleteAlert) {
                activity.alert(R.string.deleteHusenAlertMsg) {
                    // The dialog cannot be dismissed without a choice, so both paths always reset
                    // the state to STATE_NORMAL.
                    isCancelable = false
                    negativeButton(android.R.string.cancel) {
                        // Each target gets its own ObjectAnimator, so all the targets move back at
                        // the same time.
                        for (i in activity.deleteTargets.indices) {
                            // Animates each target from where it is now back to
                            // deleteTargetsPrevPos[i]. Both lists must have the same length and
                            // order.
                            val animeX = PropertyValuesHolder.ofFloat("x",
                                    activity.deleteTargets[i].getX(), activity.deleteTargetsPrevPos[i].x)
                            val animeY = PropertyValuesHolder.ofFloat("y",
                                    activity.deleteTargets[i].getY(), activity.deleteTargetsPrevPos[i].y)
                            // ObjectAnimator sets x and y on the view on each frame, so the husen
                            // visibly slides back.
                            val valueAnimator = ObjectAnimator.ofPropertyValuesHolder(activity.deleteTargets[i], animeX, animeY)
                            // The duration is in milliseconds.
                            valueAnimator.duration = 100

                            // Captured for the listener, which runs after the loop has moved on.
                            val index = i
                            valueAnimator.addListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {

                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    // Only the first target's animation closes the trash can, so
                                    // it closes once.
                                    if (index == 0) {
                                        activity.closeTrashCan()
                                    }
                                    // Saves each target only after it is back at its previous
                                    // position.
                                    SQLiteManager(activity).updateHusen(activity.deleteTargets[index], false)
                                }

                                override fun onAnimationCancel(animation: Animator) {

                                }

                                override fun onAnimationRepeat(animation: Animator) {

                                }
                            })
                            valueAnimator.start()
                            // Set as soon as the animations start, without waiting for them to
                            // finish.
                            PropertyDirector.getInstance(activity).currentState = Config.HusenState.STATE_NORMAL
                        }
                    }
                    positiveButton(android.R.string.ok) {
                        // 削除処理
                        for (husen in activity.deleteTargets) {
                            // Each target is deleted in turn, and the trash can is closed once,
                            // after the loop.
                            activity.deleteHusen(husen)
                        }
                        activity.closeTrashCan()
                        // The state goes back to STATE_NORMAL only after every target has been
                        // deleted.
                        PropertyDirector.getInstance(activity).currentState = Config.HusenState.STATE_NORMAL
                    }
                }.show()
            } else {
                // 削除確認なし
                // 削除処理
                for (husen in activity.deleteTargets) {
                    // Same steps as the dialog's OK button, without asking first.
                    activity.deleteHusen(husen)
                }
                activity.closeTrashCan()
                PropertyDirector.getInstance(activity).currentState = Config.HusenState.STATE_NORMAL
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
