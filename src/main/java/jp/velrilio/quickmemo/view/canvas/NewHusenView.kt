/*
 * An ImageView that draws a sticky-note tab lying on its side and stays invisible until touched.
 * currentStatus drives onTouch: a touch-down slides the tab in and fades it up, and a release
 * hides it again. Dragging far enough to the right stands the tab upright and leaves a fresh copy
 * at the starting point, and the finger then carries the tab. Releasing during that drag removes
 * the tab from its parent and sends a synchronous local broadcast with its position and background
 * fields. setPosition must run before any drag, because the drag reads initPoint.
 */
package jp.velrilio.quickmemo.view.canvas

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config

/**
 * 新規付箋を引き出すためのView タッチで出現し、ドラッグで付箋を追加する
 */
class NewHusenView(context: Context, // Viewの背景種別
                   var bgData: HusenBgData) : ImageView(context), View.OnTouchListener {
    // Viewの現在の状態 出てきたり隠れたり
    var currentStatus = Status.HIDING

    // setPositionで設定された座標
    lateinit var initPoint: Point

    // ROLLING開始時のタッチXY座標
    private lateinit var _rollingPoint: Point

    /**
     * Viewの現在の状態を表すEnum SHOWING 出現しています HIDING 隠れています OUT 外に出ています ROLLING ドラッグ中です
     */
    enum class Status {
        SHOWING, HIDING, OUT, ROLLING
    }

    init {

        this.setImageBitmap(Husen(context, bgData).getBitmap())

        val husenHeadWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)
        val husenBodyWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_BODY_WIDTH)
        val husenHeight = resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        // The sum reduces to twice the body width. For example, head 20 and body 100 give 20 + 100
        // + 100 - 20 = 200 pixels.
        val layoutParam = ViewGroup.LayoutParams(
                husenHeadWidth + husenBodyWidth + husenBodyWidth - husenHeadWidth,
                husenHeight)
        this.layoutParams = layoutParam
        // The tab starts turned on its side, and alpha 0 keeps it hidden until the first
        // touch-down animates it in.
        this.rotation = -90f
        this.alpha = 0.0f
        this.setOnTouchListener(this)
    }

    /**
     * New旗のDragを処理する
     */
    override fun onTouch(
            v: View?, event: MotionEvent?): Boolean {
        val husenHeadWidth = resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)
        // The show and hide animations move the absolute y between this value and 0, so a shown
        // tab sits at y 0 whatever y setPosition gave.
        val initY = resources.getDimensionPixelSize(R.dimen.NEWHUSENVIEW_INIT_Y).toFloat()
        // A null event throws here.
        val x = event!!.getX().toInt()
        val y = event.getY().toInt()

        // Viewタッチ時
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Touching while SHOWING or ROLLING starts no new animation.
            if (currentStatus == Status.HIDING || currentStatus == Status.OUT) {
                // 状態をSHOWINGにセット
                currentStatus = Status.SHOWING
                // アニメーション生成
                val oa = ObjectAnimator.ofPropertyValuesHolder(this,
                        PropertyValuesHolder.ofFloat("y", initY, 0f),
                        PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f))
                oa.duration = 50
                oa.start()
            }
        } else if (event.action == MotionEvent.ACTION_UP) {
            // A release while OUT does nothing, so the tab stays OUT until the next touch-down.
            if (currentStatus == Status.SHOWING) {
                // 状態をHIDINGにセット
                currentStatus = Status.HIDING
                // アニメーション生成
                val oa = ObjectAnimator.ofPropertyValuesHolder(this,
                        PropertyValuesHolder.ofFloat("y", 0f, initY),
                        PropertyValuesHolder.ofFloat("alpha", 1f, 0.0f))
                oa.duration = 50
                oa.start()
            } else if (this.currentStatus == Status.ROLLING) {
                // 自身をViewから除去
                (this.parent as FrameLayout).removeView(this)

                // 新規旗生成イベントのIntentを作ってぶんまわす
                val rollingIntent = Intent()
                // These are the view's current x and y after the drag, sent as Float extras.
                rollingIntent.putExtra("x", this.x)
                rollingIntent.putExtra("y", this.y)

                rollingIntent.putExtra("bgType", bgData.bgType)
                rollingIntent.putExtra("bgNo", bgData.bgNo)
                rollingIntent.putExtra("bgName", bgData.bgName)

                rollingIntent.action = Config.ADD_NEW_HUSEN
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(rollingIntent)
            }
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            if (this.currentStatus == Status.SHOWING) {
                // 右へ引き出されたらドラッグ開始
                if (x > 550) {
                    // 状態をROLLINGにセット
                    this.currentStatus = Status.ROLLING
                    // Later moves measure their offset from this point.
                    this._rollingPoint = Point(x, y)
                    // アニメーション生成（旗を縦向きにする）
                    val oa = ObjectAnimator.ofPropertyValuesHolder(this,
                            PropertyValuesHolder.ofFloat("rotation", rotation, 0f))
                    oa.setDuration(100)
                    oa.start()
                    // 元の位置に新しい付箋Viewを配置
                    val layer = (this.parent as FrameLayout)
                    // The copy keeps a tab available at the starting place. It reads initPoint,
                    // which throws if setPosition was never called on this view.
                    val replacementView = NewHusenView(context, bgData)
                    replacementView.setPosition(initPoint.x.toFloat(), initPoint.y.toFloat())
                    layer.addView(replacementView)
                } else if (y < 0 || husenHeadWidth < y) {
                    // 状態をOUTにセット
                    this.currentStatus = Status.OUT
                    // アニメーション生成
                    val oa = ObjectAnimator.ofPropertyValuesHolder(this,
                            PropertyValuesHolder.ofFloat("y", 0f, initY),
                            PropertyValuesHolder.ofFloat("alpha", 1f, 0.0f))
                    oa.duration = 50
                    oa.start()
                }
            } else if (this.currentStatus == Status.ROLLING) {
                // ドラッグに合わせて位置をずらし続ける
                val moveX = x - _rollingPoint.x
                // After each shift the view sits under the finger again. For example, if ROLLING
                // began at local x 600 and the finger reaches 605, x grows by 5 and the finger
                // reads about 600 again.
                val moveY = y - _rollingPoint.y

                // Each move shifts by the finger's offset from the point where ROLLING began.
                this.x = this.x + moveX
                this.y = this.y + moveY
            }
        }
        // Every event is consumed, so this view keeps getting MOVE and UP events.
        return true
    }

    /**
     * Viewの座標を設定する
     */
    fun setPosition(x: Float, y: Float) {
        // The head width is halved in integer math. For example, x 300, body 100 and head 20 give
        // 300 - 100 + 10 = 210.
        this.x = x - resources.getDimensionPixelSize(R.dimen.HUSEN_BODY_WIDTH) + resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH) / 2
        this.y = y

        // The unadjusted input is stored, truncated, so a copy placed through setPosition lands on
        // the same spot.
        this.initPoint = Point(x.toInt(), y.toInt())
    }

    fun updateBgType(bgType: String, bgNo: Int, bgName: String) {
    }
}
