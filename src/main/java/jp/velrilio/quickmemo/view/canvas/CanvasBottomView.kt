/*
 * Shows a bottom strip of husen stock, one column per row of the note's husen list, and turns
 * drags and taps on it into requests to place a new husen on the canvas. Each constructor reads
 * the rows, adds a background and a shadow image for each column, parks a rotated, disabled Husen
 * in that column and installs the touch listener. Pressing raises the husen under the finger.
 * Dragging above the strip, or a quick tap, rolls it upright to follow the finger, and the release
 * sends an ADD_NEW_HUSEN local broadcast before the husen is parked again. The fields below carry
 * the selection, first column, direction, start point and start time between touch events and the
 * roll animation. updateForHusenList swaps this for a selection mode that reports the tapped
 * column through HusenClickListener, and update redraws husens and tiled backgrounds from the
 * database.
 */
package jp.velrilio.quickmemo.view.canvas

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.io.FileOutputStream
import java.util.Date

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.HusenListDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil

import kotlin.math.sqrt

import org.jetbrains.anko.backgroundColor

class CanvasBottomView : FrameLayout {

    /**
     * Set on each ACTION_DOWN and read on ACTION_UP to measure how far the finger moved.
     */
    lateinit var touchStartPoint: PointF
    /**
     * Written by every setHusenInitPos call, so hideHusen uses the value from the most recent one.
     * It equals minus half the difference between the initial husen width and the husen's height.
     */
    var husenInitAjustX: Float = 0f
    /**
     * Set on ACTION_DOWN. rollHusen reads it, so rollHusen needs a prior ACTION_DOWN or this
     * lateinit read throws.
     */
    lateinit var tapStartTime: Date

    /**
     * On a tap-release, the direct children of this canvas are scanned to find the lowest placed
     * part, which sets destY.
     */
    var currentCanvas: CanvasView? = null

    interface HusenClickListener {
        fun onHusenClick(husenBgData: HusenBgData)
    }
    /**
     * Only the selection listener from updateForHusenList calls this, and only when the release
     * lands on a column.
     */
    private var husenClickListener: HusenClickListener? = null

    fun setHusenClickListener(listener: HusenClickListener) {
        husenClickListener = listener
    }

    /**
     * Index i is the husen parked in column i, in database row order; husenImageList uses the same
     * indexes because both get one entry in the same constructor pass.
     */
    var husenStock = arrayListOf<Husen>()
    /**
     * Column of the husen currently raised or rolled, or -1 for none.
     */
    var prevSelectedHusenIndex = -1
    /**
     * Column under the first ACTION_MOVE after a press, reset to -1 on ACTION_DOWN. rollHusen
     * falls back to it when the release comes quickly after the press.
     */
    var firstSelectHusenIndex = -1
    /**
     * VERTICAL while the finger picks a column, HORIZONTAL once rollHusen has turned the husen
     * upright to follow the finger.
     */
    var currentDirection: NewHusenDirection = NewHusenDirection.VERTICAL

    var husenImageList = ArrayList<ImageView>() // 背景画像のView郡

    /**
     * rollHusen sets this to -1 when it starts, and setHusenInitPos records its index here. If a
     * husen was parked while the roll was running, the animation end parks it again so the
     * animator's final values do not leave it upright.
     */
    var setHusenInitPosIndex = -1

    /**
     * Lowers the selected husen back to the same rest y that setHusenInitPos uses, then clears the
     * selection.
     */
    public fun hideHusen() {
        if (-1 < prevSelectedHusenIndex) {
            animateYOfHusen(prevSelectedHusenIndex, - husenInitAjustX + this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_BG_HEIGHT).toFloat())
        }
        prevSelectedHusenIndex = -1
    }

    /**
     * Stands the selected husen upright under the point and switches the direction to HORIZONTAL.
     * It reads husenStock[prevSelectedHusenIndex], so a valid selection must exist by then.
     */
    public fun rollHusen(pointX: Float, pointY: Float, animate: Boolean = true) {
        setHusenInitPosIndex = -1
        val duration: Long = Date().time - this.tapStartTime.time
        currentDirection = NewHusenDirection.HORIZONTAL
        // Within 200 ms of the press, if the finger has already slid to another column, the husen
        // first touched is taken instead: the current one is lowered, the first one jumps to the
        // raised height and becomes the selection.
        if (duration <= 200 && firstSelectHusenIndex != -1) {
            if (prevSelectedHusenIndex != firstSelectHusenIndex) {
                hideHusen()
                val initY = husenStock[0].width / 2f-this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_BG_HEIGHT)*1.2f
                husenStock[firstSelectHusenIndex].y = initY
                prevSelectedHusenIndex = firstSelectHusenIndex
            }
        }
        val target = husenStock[prevSelectedHusenIndex]
        val pvXRot  = PropertyValuesHolder.ofFloat("rotation", target.rotation, 0f)
        // The husen's right edge lands 1.5 head widths right of the point. Example: width 300,
        // head 40, pointX 500 gives x 260, so the right edge is at 560.
        val pvXPos  = PropertyValuesHolder.ofFloat("x", target.x, pointX-target.width + this.resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)*1.5f )
        val pvYPos  = PropertyValuesHolder.ofFloat("y", target.y, pointY-this.resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT) )
        val husenResetAnimator = ObjectAnimator.ofPropertyValuesHolder(target, pvXRot, pvXPos, pvYPos)
        if (animate) {
            husenResetAnimator.duration = 100
        } else {
            // A near-instant roll used by a tap-release, which broadcasts and parks the husen
            // right after starting it.
            husenResetAnimator.duration = 10
        }
        husenResetAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }
            override fun onAnimationEnd(p0: Animator?) {
                if (setHusenInitPosIndex != -1) {
                    setHusenInitPos(setHusenInitPosIndex)
                }
            }
            override fun onAnimationCancel(p0: Animator?) {
            }
            override fun onAnimationStart(p0: Animator?) {
            }
        })
        husenResetAnimator.start()
    }

    private fun touchListener(leftMargin: Int): OnTouchListener = object : OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            val pointX = event.x
            val pointY = event.y
            // Husen 0's width sets the raised height for every column, so at least one husen must
            // exist. The raised y is half that width minus 1.2 strip-background heights.
            val husenHalfHeight: Float = husenStock[0].width / 2f
            val initY = husenHalfHeight-this@CanvasBottomView.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_BG_HEIGHT)*1.2f

            if (event.action == MotionEvent.ACTION_DOWN) { // タップ
                this@CanvasBottomView.touchStartPoint = PointF(event.x, event.y)
                this@CanvasBottomView.tapStartTime = Date()
                firstSelectHusenIndex = -1
                currentDirection = NewHusenDirection.VERTICAL
                // A press left of the first column or past the last column gives -1, and
                // animateYOfHusen ignores that index.
                prevSelectedHusenIndex = getHusenIndex(leftMargin.toFloat(), pointX)
                animateYOfHusen(prevSelectedHusenIndex, initY)
                CommonUtil.alertVivrate(context)

            } else if (event.action == MotionEvent.ACTION_UP) { // タップ離し
                // タップ位置同一のチェック
                val moveX = this@CanvasBottomView.touchStartPoint.x - event.x
                val moveY = (this@CanvasBottomView.touchStartPoint.y - event.y).toDouble()
                // Straight-line distance between press and release, in pixels.
                val move: Double = sqrt((moveX * moveX) + (moveY * moveY))

                // Canvasの設置済オブジェクトを検索、一番下にあるオブジェクトの下端、なければ ad height
                var lowestBottom = -1f // Y値小さい方が上にあるので、Y値チェックで一番大きいもの検索
                val duration: Long = Date().time - this@CanvasBottomView.tapStartTime.time
                // A release counts as a tap only with under 1 px of movement and under 500 ms
                // held. Only a tap computes destY. Otherwise `lowestBottom` stays -1 and no destY is sent.
                if (-1 < prevSelectedHusenIndex && move < 1 && duration < 500) {
                    // Without animation, the tapped husen turns upright under the finger, and the
                    // direction becomes HORIZONTAL so the block below places it.
                    rollHusen(event.x, event.y, false)
                    currentCanvas?.let {
                        // Counts only Husen and PaintPartsView children; other children of the
                        // canvas do not affect the result.
                        var partsCount = 0
                        for (child in it.children) {
                            if (child is Husen) {
                                partsCount += 1
                                if (lowestBottom < child.y+child.height) {
                                    lowestBottom = child.y+child.height
                                }
                            } else if (child is PaintPartsView) {
                                partsCount += 1
                                if (lowestBottom < child.y+child.height) {
                                    lowestBottom = child.y+child.height
                                }
                            }
                        }
                        // On an empty canvas, the first part goes below the ad height for users
                        // without a subscription and at the top for subscribers.
                        if (partsCount == 0) {
                            if (!BillingClientUtil(context).isSubscribed()) {
                                lowestBottom = PropertyDirector.getInstance(context).AD_HEIGHT.toFloat()
                            } else {
                                lowestBottom = 0f
                            }
                        }
                    }
                }

                if (-1 < prevSelectedHusenIndex) { // PrevSelectedHusenIndex Check
                    // VERTICAL here means the finger never left the strip, so nothing is placed.
                    if (currentDirection == NewHusenDirection.VERTICAL) {
                        // 元に戻す
                        hideHusen()
                    } else if (currentDirection == NewHusenDirection.HORIZONTAL) {
                        // 吹き出しを設置
                        var addHusenIntent = Intent()
                        // The intent carries the husen's position on screen at release, plus its
                        // background type, number and name.
                        addHusenIntent.putExtra("x", husenStock[prevSelectedHusenIndex].getX())
                        addHusenIntent.putExtra("y", husenStock[prevSelectedHusenIndex].getY())
                        addHusenIntent.putExtra("bgType",  husenStock[prevSelectedHusenIndex].bgType)
                        addHusenIntent.putExtra("bgNo",  husenStock[prevSelectedHusenIndex].bgNo)
                        addHusenIntent.putExtra("bgName",  husenStock[prevSelectedHusenIndex].bgName)
                        // Example: lowest bottom 600 px and 10 dp equal to 30 px gives destY 630.
                        // A drag leaves lowestBottom at -1 and omits destY.
                        if (0 <= lowestBottom) {
                            addHusenIntent.putExtra("destY", lowestBottom + CommonUtil.dp2px(context, 10))
                        }
                        addHusenIntent.action = Config.ADD_NEW_HUSEN
                        // sendBroadcastSync runs the receivers before returning, so they read this
                        // x and y before setHusenInitPos moves the husen back into the strip.
                        LocalBroadcastManager.getInstance(context).sendBroadcastSync(addHusenIntent)
                        setHusenInitPos(prevSelectedHusenIndex)
                        prevSelectedHusenIndex = -1
                        currentDirection = NewHusenDirection.VERTICAL
                    }
                }

            } else if (event.action == MotionEvent.ACTION_MOVE) { // タップ移動
                // While vertical, the finger either slides between columns or, once above the top
                // edge of this view (y below 0), rolls the raised husen out.
                if (currentDirection == NewHusenDirection.VERTICAL) {
                    // タッチしたインデックスを保存（ヨコ引っ張りに切り替わった際使用のため）
                    if (firstSelectHusenIndex == -1) {
                        firstSelectHusenIndex = getHusenIndex(leftMargin.toFloat(), pointX)
                    }

                    // 前回のタッチポイントと今回のタッチポイントが異なるなら以前のを元に戻して今回の上に出す
                    // A press that began outside the columns rolls nothing until the finger
                    // raises a husen.
                    if (pointY < 0 && -1 < prevSelectedHusenIndex) {
                        // ヨコ引っ張りに切り替え
                        rollHusen(pointX, pointY)
                    } else {
                        // Each change of column lowers the previous husen, raises the new one and
                        // vibrates. A position outside the columns gives -1, which only lowers.
                        if (prevSelectedHusenIndex != getHusenIndex(leftMargin.toFloat(), pointX)) {
                            hideHusen()
                            prevSelectedHusenIndex = getHusenIndex(leftMargin.toFloat(), pointX)
                            animateYOfHusen(prevSelectedHusenIndex, initY)
                            CommonUtil.alertVivrate(context)
                        }
                    }
                } else if (currentDirection == NewHusenDirection.HORIZONTAL) {
                    // ヨコ引きの場合
                    husenStock[prevSelectedHusenIndex].x = pointX-husenStock[prevSelectedHusenIndex].width + this@CanvasBottomView.resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)*1.5f
                    husenStock[prevSelectedHusenIndex].y = pointY-husenStock[prevSelectedHusenIndex].height
                }
            }
            return true
        }
    }

    enum class NewHusenDirection {
        VERTICAL, HORIZONTAL
    }

    /**
     * When the initial husen width changes, every husen gets the new width and is parked again,
     * because the rest position depends on that width.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action.equals(Config.IntentKey.COMPLETED_CHANGING_INIT_HUSEN_WIDTH.name)) {
                for (i in 0..husenStock.size-1) {
                    husenStock.get(i).setWidth(PropertyDirector.getInstance(context).initHusenWidth)
                    setHusenInitPos(i)
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The constructor registered the receiver; after a detach it is registered again, once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(Config.IntentKey.COMPLETED_CHANGING_INIT_HUSEN_WIDTH.name))
    }

    override fun onDetachedFromWindow() {
        // Otherwise the app-wide manager keeps this view, and its screen, alive.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        super.onDetachedFromWindow()
    }

    /**
     * Inflates the layout, lays out one column per database row for the current note, and parks a
     * husen in each. The three constructors run the same steps.
     */
    constructor(context: Context) : super(context) {
        // Set Broadcast Receiver
        val iFilter = IntentFilter()
        iFilter.addAction(Config.IntentKey.COMPLETED_CHANGING_INIT_HUSEN_WIDTH.name)
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, iFilter)

        // Config
        var inflater: LayoutInflater = LayoutInflater.from(this.context)
        inflater.inflate(R.layout.canvas_bottom_view, this, true)
        var property: PropertyDirector = PropertyDirector.getInstance(context)
        val husenAreaWidth = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) // 吹き出しリストエリアの横幅
        val husenAreaHeight = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_HEIGHT) // 吹き出しリストエリアの縦幅
        // Centers husenNum columns in the screen width minus the note button width, with integer
        // division. Example: 1080 - 5*180 - 120 = 60, so the margin is 30.
        val leftMarginVal = (property.screenWidth-property.husenNum*husenAreaWidth-this.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH))/2

        // Default Baloon Stock
        val husenListDaoList: List<HusenListDAO> = SQLiteManager(this.context).getHusenListBg(PropertyDirector.getInstance(this.context).noteId)
        val husenListFrameLayout = findViewById<FrameLayout>(R.id.canvasBottomBgLayout)
        var i = 0
        while (i < husenListDaoList.size) {
            // Shadow Frame Layout
            val layParam: FrameLayout.LayoutParams = FrameLayout.LayoutParams(husenAreaWidth, husenAreaHeight)
            // Background and shadow share one LayoutParams, so they overlap exactly, with the
            // shadow added later and drawn above.
            layParam.gravity = Gravity.BOTTOM
            layParam.leftMargin = i* husenAreaWidth+leftMarginVal

            // Add Husen Frame Background
            var husenFrameBackground = ImageView(this.context)
            husenFrameBackground.layoutParams = layParam
            husenImageList.add(husenFrameBackground)
            husenListFrameLayout.addView(husenFrameBackground)

            // Add Husen Frame Shadow
            val husenFrameShadow = ImageView(this.context)
            husenFrameShadow.setImageResource(R.drawable.husenlistshadow)
            husenFrameShadow.layoutParams = layParam
            husenListFrameLayout.addView(husenFrameShadow)

            // Set Event Listener
            this.setOnTouchListener(touchListener(leftMarginVal))

            // Husen
            val husen = Husen(this.context, HusenBgData(husenListDaoList.get(i).bg_type, husenListDaoList.get(i).bg_no, husenListDaoList.get(i).bg_name))
            husen.setWidth(PropertyDirector.getInstance(context).initHusenWidth)
            husenStock.add(husen)
            // Parked before addView, so the husen first appears already at its column.
            setHusenInitPos(husenStock.size-1)
            addView(husen)
            i++
        }

        // The safe-area view is taken out of the inflated layout and re-added as a direct child
        // only when needed. Added after the husens, it is drawn above them.
        val areaBgSafeareaView = findViewById<SafeareaBgView>(R.id.safeareaBgView)
        (areaBgSafeareaView.parent as ViewGroup).removeView(findViewById<SafeareaBgView>(R.id.safeareaBgView))
        if (CommonUtil.needSafeArea()) {
            addView(areaBgSafeareaView)
        }
    }
    /**
     * Same steps as the one-argument constructor, with the attribute set passed to FrameLayout.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {

        // Set Broadcast Receiver
        val iFilter = IntentFilter()
        iFilter.addAction(Config.IntentKey.COMPLETED_CHANGING_INIT_HUSEN_WIDTH.name)
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, iFilter)

        // Config
        var inflater: LayoutInflater = LayoutInflater.from(this.context)
        inflater.inflate(R.layout.canvas_bottom_view, this, true)
        var property: PropertyDirector = PropertyDirector.getInstance(context)
        val husenAreaWidth = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) // 吹き出しリストエリアの横幅
        val husenAreaHeight = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_HEIGHT) // 吹き出しリストエリアの縦幅
        val leftMarginVal = (property.screenWidth-property.husenNum*husenAreaWidth-this.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH))/2

        // Default Baloon Stock
        val husenListDaoList: List<HusenListDAO> = SQLiteManager(this.context).getHusenListBg(PropertyDirector.getInstance(this.context).noteId)
        val husenListFrameLayout = findViewById<FrameLayout>(R.id.canvasBottomBgLayout)
        var i = 0
        while (i < husenListDaoList.size) {
            // Shadow Frame Layout
            val layParam: FrameLayout.LayoutParams = FrameLayout.LayoutParams(husenAreaWidth, husenAreaHeight)
            layParam.gravity = Gravity.BOTTOM
            layParam.leftMargin = i* husenAreaWidth+leftMarginVal

            // Add Husen Frame Background
            var husenFrameBackground = ImageView(this.context)
            husenFrameBackground.layoutParams = layParam
            husenImageList.add(husenFrameBackground)
            husenListFrameLayout.addView(husenFrameBackground)

            // Add Husen Frame Shadow
            val husenFrameShadow = ImageView(this.context)
            husenFrameShadow.setImageResource(R.drawable.husenlistshadow)
            husenFrameShadow.layoutParams = layParam
            husenListFrameLayout.addView(husenFrameShadow)

            // Set Event Listener
            this.setOnTouchListener(touchListener(leftMarginVal))

            // Husen
            val husen = Husen(this.context, HusenBgData(husenListDaoList.get(i).bg_type, husenListDaoList.get(i).bg_no, husenListDaoList.get(i).bg_name))
            husen.setWidth(PropertyDirector.getInstance(context).initHusenWidth)
            husenStock.add(husen)
            setHusenInitPos(husenStock.size-1)
            addView(husen)
            i++
        }

        val areaBgSafeareaView = findViewById<SafeareaBgView>(R.id.safeareaBgView)
        (areaBgSafeareaView.parent as ViewGroup).removeView(findViewById<SafeareaBgView>(R.id.safeareaBgView))
        if (CommonUtil.needSafeArea()) {
            addView(areaBgSafeareaView)
        }
    }
    /**
     * Same steps as the one-argument constructor, with the attribute set and default style passed
     * to FrameLayout.
     */
    constructor(context: Context, attributeSet: AttributeSet?,  defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {

        // Set Broadcast Receiver
        val iFilter = IntentFilter()
        iFilter.addAction(Config.IntentKey.COMPLETED_CHANGING_INIT_HUSEN_WIDTH.name)
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, iFilter)

        // Config
        var inflater: LayoutInflater = LayoutInflater.from(this.context)
        inflater.inflate(R.layout.canvas_bottom_view, this, true)
        var property: PropertyDirector = PropertyDirector.getInstance(context)
        val husenAreaWidth = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) // 吹き出しリストエリアの横幅
        val husenAreaHeight = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_HEIGHT) // 吹き出しリストエリアの縦幅
        val leftMarginVal = (property.screenWidth-property.husenNum*husenAreaWidth-this.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH))/2

        // Default Baloon Stock
        val husenListDaoList: List<HusenListDAO> = SQLiteManager(this.context).getHusenListBg(PropertyDirector.getInstance(this.context).noteId)
        val husenListFrameLayout = findViewById<FrameLayout>(R.id.canvasBottomBgLayout)
        var i = 0
        while (i < husenListDaoList.size) {
            // Shadow Frame Layout
            val layParam: FrameLayout.LayoutParams = FrameLayout.LayoutParams(husenAreaWidth, husenAreaHeight)
            layParam.gravity = Gravity.BOTTOM
            layParam.leftMargin = i* husenAreaWidth+leftMarginVal

            // Add Husen Frame Background
            var husenFrameBackground = ImageView(this.context)
            husenFrameBackground.layoutParams = layParam
            husenImageList.add(husenFrameBackground)
            husenListFrameLayout.addView(husenFrameBackground)

            // Add Husen Frame Shadow
            val husenFrameShadow = ImageView(this.context)
            husenFrameShadow.setImageResource(R.drawable.husenlistshadow)
            husenFrameShadow.layoutParams = layParam
            husenListFrameLayout.addView(husenFrameShadow)

            // Set Event Listener
            this.setOnTouchListener(touchListener(leftMarginVal))

            // Husen
            val husen = Husen(this.context, HusenBgData(husenListDaoList.get(i).bg_type, husenListDaoList.get(i).bg_no, husenListDaoList.get(i).bg_name))
            husen.setWidth(PropertyDirector.getInstance(context).initHusenWidth)
            husenStock.add(husen)
            setHusenInitPos(husenStock.size-1)
            addView(husen)
            i++
        }

        val areaBgSafeareaView = findViewById<SafeareaBgView>(R.id.safeareaBgView)
        (areaBgSafeareaView.parent as ViewGroup).removeView(findViewById<SafeareaBgView>(R.id.safeareaBgView))
        if (CommonUtil.needSafeArea()) {
            addView(areaBgSafeareaView)
        }
    }

    /**
     * Parks a husen rotated -90 degrees in its column. The adjustment offsets the shift a rotation
     * about the center causes. Example: initial width 300 and height 100 give an adjustment of
     * -100, so x is the margin minus 100 plus the column offset, and y is 100 plus the
     * strip-background height.
     */
    fun setHusenInitPos(husenStockIndex: Int) {
        // Constants
        val property: PropertyDirector = PropertyDirector.getInstance(context)
        val husenAreaWidth = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) // 吹き出しリストエリアの横幅
        val leftMarginVal = (property.screenWidth-property.husenNum*husenAreaWidth-this.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH))/2

        husenStock[husenStockIndex].layoutParams.also {
            husenInitAjustX = -((property.initHusenWidth - it.height) / 2).toFloat()

            husenStock[husenStockIndex].x = 0f + leftMarginVal + husenInitAjustX + husenAreaWidth * husenStockIndex
            husenStock[husenStockIndex].y = -husenInitAjustX + this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_BG_HEIGHT).toFloat()
            husenStock[husenStockIndex].rotation = -90f
            husenStock[husenStockIndex].isEnabled = false
            // Disabling leaves the text view taking touches; the lock frees them for the strip.
            husenStock[husenStockIndex].isLock = true

            setHusenInitPosIndex = husenStockIndex
        }
    }

    /**
     * Maps a touch x to a column as floor((x - margin) / column width). Example: margin 40, width
     * 100, x 255 gives column 2. Any x at or left of the margin, or a column at or past husenNum,
     * gives -1.
     */
    fun getHusenIndex(margin: Float, pointX: Float): Int {
        if (margin < pointX) {
            val targetIndex: Int = kotlin.math.floor((pointX - margin) / this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)).toInt() // イベント座標がどの吹き出しのエリアに対応するか
            if (targetIndex < PropertyDirector.getInstance(context).husenNum) {
                return targetIndex
            }
        }
        return -1
    }

    /**
     * Out-of-range indexes, including -1, are ignored, so callers may pass an unresolved
     * selection.
     */
    fun animateYOfHusen(husenIndex: Int, dest: Float) {
        if (-1 < husenIndex && husenIndex < husenStock.size) {
            val pvY = PropertyValuesHolder.ofFloat("y", husenStock[husenIndex].y, dest)
            val husenOpenAnimator = ObjectAnimator.ofPropertyValuesHolder(husenStock[husenIndex], pvY)
            husenOpenAnimator.duration = 50
            husenOpenAnimator.start()
        }
    }

    /**
     * Refreshes from the database, hides the page control and folder button, and replaces the drag
     * listener. After this call, touches only select a column and no longer place husens.
     */
    public fun updateForHusenList() {
        update()

        // update view
        findViewById<PageControlView>(R.id.pagecontrol).visibility = INVISIBLE
        findViewById<ImageButton>(R.id.folderbtn).visibility = INVISIBLE

        this.setOnTouchListener(object : OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val pointX = event.x
                val husenAreaWidth = this@CanvasBottomView.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) // 吹き出しリストエリアの横幅
                val property: PropertyDirector = PropertyDirector.getInstance(context)
                val leftMarginVal = (property.screenWidth-property.husenNum*husenAreaWidth-this@CanvasBottomView.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH))/2

                if (event.action == MotionEvent.ACTION_UP) { // タップ離し

                    // DB
                    val husenListDaoList: List<HusenListDAO> = SQLiteManager(context).getHusenListBg(PropertyDirector.getInstance(context).noteId)

                    // Check
                    val husenIndex = getHusenIndex(leftMarginVal.toFloat(), pointX)
                    if (-1 < husenIndex) {

                        setHusenSelectionIconIndex(husenIndex)

                        // Callback
                        husenClickListener?.onHusenClick(HusenBgData(husenListDaoList.get(husenIndex).bg_type, husenListDaoList.get(husenIndex).bg_no, husenListDaoList.get(husenIndex).bg_name))
                    }
                }
                return true
            }
        })

        // MEMO Selection Icon
        var husenSelectionIcon: ImageView = findViewById<ImageView>(R.id.husenSelectionIcon)
        husenSelectionIcon.visibility = View.VISIBLE
        // The icon starts over column 0.
        setHusenSelectionIconIndex(0)
    }

    /**
     * Centers the icon over a column. Example: margin 40, width 100, index 2, icon 60 gives 40 +
     * 200 + 50 - 30 = 260.
     */
    public fun setHusenSelectionIconIndex(index: Int) {

        val property: PropertyDirector = PropertyDirector.getInstance(context)
        val husenAreaWidth = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) // 吹き出しリストエリアの横幅
        val leftMarginVal = (property.screenWidth-property.husenNum*husenAreaWidth-this.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH))/2
        val selectionIcon = findViewById<ImageView>(R.id.husenSelectionIcon)
        selectionIcon.x = (leftMarginVal + husenAreaWidth * index + husenAreaWidth/2).toFloat() - (selectionIcon.layoutParams.width/2)
    }

    /**
     * Reverses setHusenSelectionIconIndex by sending the icon's left edge through getHusenIndex.
     * Example: 260 maps back to column 2. The result matches while the icon is no wider than a
     * column.
     */
    public fun getSelectedHusenIndex(): Int {

        // get index
        val property: PropertyDirector = PropertyDirector.getInstance(context)
        val husenAreaWidth = this.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) // 吹き出しリストエリアの横幅
        val leftMarginVal = ((property.screenWidth-property.husenNum*husenAreaWidth-this.resources.getDimensionPixelSize(R.dimen.NOTE_BTN_WIDTH))/2).toFloat()
        var selectionIcon = findViewById<ImageView>(R.id.husenSelectionIcon)
        return getHusenIndex(leftMarginVal, selectionIcon.x)
    }

    /**
     * Indexes at or past the stock size give null.
     */
    public fun getHusenBgData(index: Int): HusenBgData? {

        if (index < husenStock.size) {
            return husenStock[index].getHusenBgData()
        }
        return null
    }

    /**
     * Row i refreshes husen i and background i, so the row order must still match the order used
     * at construction.
     */
    public fun update() {
        val husenListDaoList: List<HusenListDAO> = SQLiteManager(this.context).getHusenListBg(PropertyDirector.getInstance(this.context).noteId)
        var i = 0
        while (i < husenListDaoList.size) {
            update(i, HusenBgData(husenListDaoList.get(i).bg_type, husenListDaoList.get(i).bg_no, husenListDaoList.get(i).bg_name))
            i++
        }
    }

    fun update(index: Int, husenBgData: HusenBgData) {

        // update husen itself
        this.husenStock[index].update(husenBgData)

        // update husen background
        if (husenBgData.bgType.equals("color")) {
            // Clearing the bitmap lets the background color show through the ImageView.
            this.husenImageList[index].setImageBitmap(null)
            this.husenImageList[index].backgroundColor = husenBgData.bgNo
        } else {
            // A "user" background comes from the cached local file if it exists, otherwise from
            // the server with a Basic Authorization header. Any other type is looked up as a
            // drawable by file name.
            var husenBgBitmapTarget: RequestBuilder<Bitmap>
            if (husenBgData.bgType.equals("user")) {
                var extHusenFile = File(context.getFilesDir().getPath() + "/image/canvas/husen/img/" + husenBgData.getBgFileName() )
                if (extHusenFile.exists()) {
                    husenBgBitmapTarget = Glide.with(context).asBitmap().load(extHusenFile)

                } else {
                    val url = GlideUrl("https://memo-host.example/quickmemo/ws/image/canvas/husen/img/" +
                            husenBgData.getBgFileName(), LazyHeaders.Builder().addHeader("Authorization", "Basic " + Config.BASIC_IDPASS).build()
                    )
                    husenBgBitmapTarget = Glide.with(context).asBitmap().load(url)
                }
            } else {
                // getIdentifier returns 0 when no drawable has that name.
                var husenBgResourceId: Int = context.getResources().getIdentifier(husenBgData.getBgFileName(), "drawable", context.getPackageName())
                husenBgBitmapTarget = Glide.with(context).asBitmap().load(husenBgResourceId)
            }
            husenBgBitmapTarget.into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                        // The tiled image is twice the column size in each direction.
                        val husenUnitWidth = this@CanvasBottomView.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH) * 2
                        val husenUnitHeight = this@CanvasBottomView.resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_HEIGHT) * 2
                        var mainBitmap = Bitmap.createBitmap(husenUnitWidth, husenUnitHeight, Bitmap.Config.ARGB_8888)
                        var canvas = Canvas(mainBitmap)
                        val density = CommonUtil.getDensity(context)
                        // The tile size is the loaded bitmap's pixel size times the screen
                        // density.
                        val stampHeight = ((resource).height * density).toInt()
                        val stampWidth = ((resource).width * density).toInt()
                        val stampDrawable = BitmapDrawable(this@CanvasBottomView.resources,resource)
                        // 背景画像をタイル状に敷き詰める
                        for (countX in 0..husenUnitWidth step stampWidth) {
                            for (countY in 0..husenUnitHeight step stampHeight) {
                                stampDrawable.setBounds(countX, countY, countX + stampWidth, countY + stampHeight)
                                stampDrawable.draw(canvas)
                            }
                        }
                        // The index is the one passed to update, so the image goes to that
                        // column's background.
                        husenImageList[index].setImageBitmap(mainBitmap)

                        // After a user image loads, it is saved once as JPEG at quality 80 under
                        // the file name the lookup above uses. The first '/'-separated segment of
                        // the bg name is created as the folder. A failed compress is only logged.
                        if (husenBgData.bgType.equals("user") ) {
                            var extHusenFilePath = context.getFilesDir().getPath() + "/image/canvas/husen/img/" + husenBgData.getBgFileName()
                            if (!File(extHusenFilePath).exists()) {
                                File(context.getFilesDir().getPath() + "/image/canvas/husen/img/" +  husenBgData.bgName.split("/").get(0)).mkdirs()
                                FileOutputStream(extHusenFilePath).use { fos ->
                                    val isSuccess = resource.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                                    if (!isSuccess) {
                                        CommonUtil.log("xxxxx 画像ファイルのローカル保存失敗!!!!!")
                                    }
                                }
                            }
                        }
                    }
                })
        }
    }
}
