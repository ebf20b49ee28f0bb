/*
 * A movable note view for a canvas, built either blank or from a stored UserHusenDAO row, that
 * shows text, a header background, a check mark and an alarm or date line. Touches flow from
 * onTouch into handleTouchEvent, which moves the view, posts or cancels a delayed long-press
 * runnable and reports drag start, trash-can opening, drag end, check changes and edit requests
 * through synchronous local broadcasts carrying serial. setWidth sizes the body, shadow and text
 * together, and adjustSize then sets the height from a given value or from the laid-out text. The
 * row-based constructor registers a receiver for date-display changes, which finalizeHusen
 * unregisters, and isLock decides whether touches and link clicks are handled at all.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Date

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.common.MutableLinkMovementMethod
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserHusenDAO
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.DateUtil

class Husen : CanvasObject, View.OnTouchListener {

    /**
     * Backing field for isLock; while true, handleTouchEvent returns false for every event and the
     * text has no movement method, so links in it do not respond.
     */
    private var _isLock = false

    /**
     * Gates only the selected_check icon in selectHusen; the View's own selected state changes
     * whether or not this is set.
     */
    var enableSelect = false

    var nowEditting = false

    /**
     * The view's position (getX/getY) at ACTION_DOWN, which MOVE uses to measure total
     * displacement against the drag threshold.
     */
    lateinit var startPoint: Point
    /**
     * Touch point in view-local coordinates at the last accepted DOWN; while null, MOVE returns
     * false.
     */
    var _touchPoint: Point?  = null

    /**
     * Reset on each DOWN and set once MOVE passes the threshold; UP uses it to choose between tap
     * handling and ending a drag.
     */
    var isDragging = false

    var hasLock = false

    /**
     * Sent as "serial" in every broadcast and used as the row id when the checked state is saved.
     */
    var serial = -1

    var alarmName = ""

    var isNew = true
    var page = -1
    /**
     * Registered only by the UserHusenDAO constructor, for UPDATE_DISP_DATE_TYPE; finalizeHusen
     * unregisters it.
     */
    private val receiver = HusenReceiver(this)

    /**
     * Handler() with no Looper argument binds to the constructing thread's Looper, so the
     * long-press runnable runs on that thread.
     */
    var longPressHandler = Handler()
    var longPressReceiver: Runnable = HusenLongPressReceiver(this)
    var isLongPressed = false
    /**
     * Kotlin names the setter of an "is" property setContextMode, which would clash with the
     * explicit setContextMode function below; JvmName moves the generated setter to
     * setIsContextMode.
     */
    @set:JvmName("setIsContextMode")
    var isContextMode = false

    private val onGestureListener = HusenGestureListener(this)
    private lateinit var _gestureDetector: GestureDetector

    lateinit var header: HusenHeaderView
    lateinit var textView: TextView
    lateinit var movementMethod: MutableLinkMovementMethod
    /**
     * When true, ACTION_UP returns at once and skips both the tap handling and the drag-end
     * handling.
     */
    var isLinkClicked = false

    /**
     * Held in seconds: updateDisplayDate compares it with Date().time / 1000, and a value of 0 or
     * less means no alarm.
     */
    var alarmTime: Long = 0L
    /**
     * A value of 0 is treated as non-repeating when deciding whether a past alarm is struck
     * through.
     */
    var repeatType = 0
    /**
     * Milliseconds, taken from Date.time of the stored row.
     */
    var createTime: Long = 0L
    var updateTime: Long = 0L

    /** 高さ調整用TextView */
    var _editTextForCalculateHeight: EditText? = null

    /**
     * As with isContextMode, this renames the generated setLock setter so that it does not clash
     * with the explicit setLock function.
     */
    @set:JvmName("setIsLock")
    var isLock: Boolean
        get() {
            return _isLock
        }
        set(value) {
            // Removing the movement method stops link taps while locked; the saved movementMethod
            // is put back on unlock.
            if (value) {
                textView.movementMethod = null
            } else {
                textView.movementMethod = movementMethod
            }
            _isLock = value
        }

    fun setLock(isLock: Boolean) {
        this.isLock = isLock
    }

    /**
     * Sets isContextMode. The settings previews pass true, so the husen ignores drags, checks and
     * edits.
     */
    fun setContextMode(isContextMode: Boolean) {
        this.isContextMode = isContextMode
    }

    var text: String
        get() {
            return textView.text.toString()
        }
       set(value) {
            textView.text = value
       }

    /**
     * Falls back to "color", 0 and "" when the header has no background data.
     */
    val bgType: String
        get() {
            return (header?.let{
                header.husenBgData?.bgType
            }) ?: "color"
        }
    val bgNo: Int
        get() {
            return (header?.let{
                header.husenBgData?.bgNo
            }) ?: 0
        }
    val bgName: String
        get() {
            return (header?.let{
                header.husenBgData?.bgName
            }) ?: ""
        }

    var textColor: Int
        get() {
            return textView.currentTextColor
        }
        set(value) {
            textView.setTextColor(value)
            // 時刻の文字色も合わせる
            val textAlarmText = findViewById<TextView>(R.id.alarmText)
            textAlarmText.setTextColor(value)
        }
    var textSizeDp: Int
        get() {
            // Converts pixels back to dp and truncates, so 43 px at density 2.625 gives 16.38,
            // which returns 16; the setter applies the value as DIP.
            return (textView.textSize / resources.displayMetrics.density).toInt()
        }
        set(value) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value.toFloat())
        }

    var isChecked: Boolean
        get() {
            // The checked state has no field of its own: it is whatever setCheckMark last set on
            // this image, and any visibility other than VISIBLE reads as unchecked.
            val imageView = findViewById<ImageView>(R.id.husen_checked)
            if (imageView.visibility == View.VISIBLE) {
                return true
            } else {
                return false
            }
        }
        set(value) {
            setCheckMark(value)
        }

    fun getHusenBgData(): HusenBgData? {
        return header.husenBgData
    }

    /**
     * The WRAP_CONTENT params are replaced at the end by fixed HUSEN_WIDTH x HUSEN_HEIGHT params.
     * The serial stays -1, which no stored note has, until a stored note overwrites it.
     */
    constructor (context: Context?): super(context) {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(getContext())
        // attachToRoot true adds the inflated children under this view, so the findViewById calls
        // below can find the header and the text.
        inflater.inflate(R.layout.husen_layout, this, true)

        setOnTouchListener(this)
        _gestureDetector = GestureDetector(getContext(), onGestureListener)
        header = findViewById<HusenHeaderView>(R.id.husen_header)
        textView = findViewById<TextView>(R.id.husen_text)

        // 自作クリックイベント拾うメソッドムーブメントメソッド
        movementMethod = MutableLinkMovementMethod()
        textView.movementMethod = movementMethod
        // Taps on text that is not a URL are routed to HusenNotUrlClickListener.
        movementMethod.setOnClickListener(HusenNotUrlClickListener(this))

        val height = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        val width = getResources().getDimensionPixelSize(R.dimen.HUSEN_WIDTH)
        val param = ViewGroup.LayoutParams(width, height)
        layoutParams = param
    }
    /**
     * Same setup as the single-argument constructor; only the superclass call differs.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.husen_layout, this, true)
        setOnTouchListener(this)
        _gestureDetector = GestureDetector(getContext(), onGestureListener)
        header = findViewById<HusenHeaderView>(R.id.husen_header)
        textView = findViewById<TextView>(R.id.husen_text)

        // 自作クリックイベント拾うメソッドムーブメントメソッド
        movementMethod = MutableLinkMovementMethod()
        textView.movementMethod = movementMethod
        movementMethod.setOnClickListener(HusenNotUrlClickListener(this))

        val height = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        val width = getResources().getDimensionPixelSize(R.dimen.HUSEN_WIDTH)
        val param = ViewGroup.LayoutParams(width, height)
        layoutParams = param
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.husen_layout, this, true)
        setOnTouchListener(this)
        _gestureDetector = GestureDetector(getContext(), onGestureListener)
        header = findViewById<HusenHeaderView>(R.id.husen_header)
        textView = findViewById<TextView>(R.id.husen_text)

        // 自作クリックイベント拾うメソッドムーブメントメソッド
        movementMethod = MutableLinkMovementMethod()
        textView.setMovementMethod(movementMethod)
        movementMethod.setOnClickListener(HusenNotUrlClickListener(this))

        val height = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        val width = getResources().getDimensionPixelSize(R.dimen.HUSEN_WIDTH)
        val param = ViewGroup.LayoutParams(width, height)
        layoutParams = param
    }
    /**
     * Same setup as the other constructors, and then the given background is applied to the
     * header.
     */
    constructor(context: Context?, husenBgData: HusenBgData) : super(context) {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.husen_layout, this, true)


        setOnTouchListener(this)
        _gestureDetector = GestureDetector(getContext(), onGestureListener)
        header = findViewById<HusenHeaderView>(R.id.husen_header)
        textView = findViewById<TextView>(R.id.husen_text)

        // 自作クリックイベント拾うメソッドムーブメントメソッド
        movementMethod = MutableLinkMovementMethod()
        textView.setMovementMethod(movementMethod)
        movementMethod.setOnClickListener(HusenNotUrlClickListener(this))

        val height = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        val width = getResources().getDimensionPixelSize(R.dimen.HUSEN_WIDTH)
        val param = ViewGroup.LayoutParams(width, height)
        layoutParams = param

        header.update(husenBgData)
    }
    /**
     * Every touch on this view goes to handleTouchEvent; the Boolean it returns decides whether
     * the rest of the gesture is delivered here.
     */
    override fun onTouch(p0: View?, event: MotionEvent?): Boolean {
        return handleTouchEvent(event!!)
    }

    fun handleTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("Husen", ">>>>>>> DOWN")
            }
            MotionEvent.ACTION_UP -> {
                Log.d("Husen", ">>>>>>> UP")
            }
            MotionEvent.ACTION_CANCEL -> {
                Log.d("Husen", ">>>>>>> CANCEL")
            }
            MotionEvent.ACTION_MOVE -> {
                Log.d("Husen", ">>>>>>> MOVE")
            }
            else -> Log.d("Husen", ">>>>>>> ELSE")
        }

        // Multi-touch events and events on a locked note fall through to return false, so the
        // parent can handle them.
        if (event.pointerCount <= 1  &&  !isLock) {

            val x = event.x.toInt()
            val y = event.y.toInt()

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isContextMode) {
                        return true
                    }
                    isDragging = false

                    // Raises the note above its siblings so that it draws on top while dragged.
                    bringToFront()

                    // Captured before the bounds check below, so a rejected DOWN still updates
                    // startPoint.
                    startPoint = Point(getX().toInt(), getY().toInt())

                    // A DOWN outside the view's current width or height is rejected, and
                    // _touchPoint keeps its previous value.
                    if (this.getWidth() < x || this.getHeight() < y) {
                        return false
                    }
                    _touchPoint = Point(x, y)

                    // 親のスクロールを止める
                    parent.requestDisallowInterceptTouchEvent(true)
                    var intent = Intent()
                    intent.putExtra("serial", serial)
                    intent.action = Config.START_MOVING_HUSEN
                    // sendBroadcastSync runs the matching receivers before this line returns, so
                    // they see the move start before any MOVE arrives.
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)

                    // Fires the long-press receiver after 400 ms unless a MOVE beyond the
                    // threshold, an UP or a CANCEL removes it first.
                    longPressHandler.postDelayed(longPressReceiver, Config.LONG_PRESS_TIME)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isContextMode) {
                        return true
                    }
                    if (_touchPoint == null) {
                        return false
                    }
                    // x and y are view-local. Because setX/setY below move the view by the same
                    // offset, the next local point returns near the DOWN point: a finger moving 4
                    // px right from local x 20 reads 24, which gives xOffset 4, and the view
                    // shifts 4 px.
                    val xOffset = x - _touchPoint!!.x
                    val yOffset = y - _touchPoint!!.y

                    // Movement of more than 5 px (|dx|+|dy|) in all since DOWN counts as a drag and
                    // cancels the long press. Smaller moves still shift the view.
                    if (Math.abs(getX() + xOffset - startPoint.x) + Math.abs(getY() + yOffset - startPoint.y) > 5) {
                        longPressHandler.removeCallbacks(longPressReceiver)
                        isDragging = true
                    }

                    setX(getX() + xOffset)
                    setY(getY() + yOffset)


                    // ゴミ箱出す用
                    var intent = Intent()
                    intent.action = Config.IntentKey.OPEN_TRASH_CAN.name
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)

                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // In context mode a tap only toggles selection; no broadcast or database write
                    // happens.
                    if (isContextMode) {
                        selectHusen(!isSelected)
                        return true
                    }
                    if (isLinkClicked) {
                        return true
                    }
                    val startX = _touchPoint!!.x
                    val startY = _touchPoint!!.y
                    // Cancels the pending long press on every non-context, non-link UP.
                    longPressHandler.removeCallbacks(longPressReceiver)

                    // ドラッグしてないならタッチになる
                    if (isDragging == false) {
                        // A tap inside the right-most HUSEN_HEAD_WIDTH strip toggles the check
                        // mark. With a width of 600 and a head width of 60, any x above 540
                        // toggles it, and other taps request editing.
                        if (x > this.getWidth() - resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)) {
                            if (!isChecked) isChecked = true
                            else isChecked = false
                            // このフセンのチェック状態を保存
                            SQLiteManager(getContext()).updateHusenCheckedWithId(serial, isChecked)
                            // ドラッグ終了なう
                            val intent = Intent()
                            intent.putExtra("serial", serial)
                            intent.action = Config.END_DRAG
                            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
                        } else {
                            val intent = Intent()
                            intent.putExtra("serial", serial)
                            intent.action = Config.EDIT_HUSEN
                            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)

                            // Returning false for an edit tap marks the UP as unconsumed.
                            return false
                        }
                    } else {
                        // 親のスクロールを戻す
                        parent.requestDisallowInterceptTouchEvent(false)

                        // ドラッグ終了なう
                        val intent = Intent()
                        intent.putExtra("serial", serial)
                        intent.action = Config.END_DRAG
                        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
                    }
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled touch neither long-presses nor keeps the parent from scrolling.
                    longPressHandler.removeCallbacks(longPressReceiver)
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                else -> return true
            }
        }
        return false
    }

    /**
     * Must be called when a note built from a UserHusenDAO is discarded, because
     * LocalBroadcastManager keeps a reference to the registered receiver.
     */
    public fun finalizeHusen(){
        val broadcastManager = LocalBroadcastManager.getInstance(getContext())
        broadcastManager.unregisterReceiver(receiver)
    }

    /**
     * The note starts INVISIBLE and is shown by adjustedSizeCheck after adjustSize's layout pass.
     * Text size, text and width are set before adjustSize because the measured text height depends
     * on all three.
     */
    constructor(context: Context?, husenDAO: UserHusenDAO): this(context, HusenBgData(husenDAO.bg_type, husenDAO.bg_no, husenDAO.bg_name)) {

        visibility = View.INVISIBLE

        page = husenDAO.page
        depth = husenDAO.depth
        depthUpdateTime = husenDAO.depth_update_time.time

        serial = husenDAO.serial
        alarmTime = husenDAO.alert_time
        repeatType = husenDAO.repeat_type
        createTime = husenDAO.create_time.time
        updateTime = husenDAO.update_time.time
        textSizeDp = husenDAO.text_size
        textColor = husenDAO.text_color
        text = husenDAO.text

        // サイズ合わせ
        // width
        var width = CommonUtil.dp2px(context!!, husenDAO.dpWidth)
        if (width == 0) {
            setWidth(context.resources.getDimensionPixelSize(R.dimen.HUSEN_WIDTH))
            width = context.resources.getDimensionPixelSize(R.dimen.HUSEN_WIDTH)
        } else if (CommonUtil.getScreenSize(context).width - context.resources.getDimensionPixelSize(R.dimen.HUSEN_PADDING_TOP) * 2 < width) {
            setWidth(CommonUtil.getScreenSize(context).width - context.resources.getDimensionPixelSize(R.dimen.HUSEN_PADDING_TOP) * 2)
            width = CommonUtil.getScreenSize(context).width - context.resources.getDimensionPixelSize(R.dimen.HUSEN_PADDING_TOP) * 2
        } else {
            setWidth(width)
        }
        _editTextForCalculateHeight = EditText(context)
        // height
        adjustSize()


        // チェック系標準部分
        isChecked = husenDAO.checked
        val initHeight = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        // 背景の下端を超えない位置に収める
        var y = CommonUtil.dp2px(context, husenDAO.dpY)
        // Keeps the default-height note inside BG_HEIGHT. With BG_HEIGHT 3000 and initHeight 300,
        // a y of 2900 becomes 2700.
        if (y + initHeight > Config.BG_HEIGHT) {
            y = Config.BG_HEIGHT - initHeight
        }
        var husenLayout = PropertyDirector.getInstance(context)
        // The ad check runs after the bottom clamp, so for non-subscribers the AD_HEIGHT floor
        // wins whenever the two conflict.
        if (BillingClientUtil(context).isSubscribed() == false  &&  y < husenLayout.AD_HEIGHT) {
            y = husenLayout.AD_HEIGHT
        }
        this.y = y.toFloat()
        // 同上、左端＆右端×
        var x = CommonUtil.dp2px(context, husenDAO.dpX)

        // Clamps with the width applied above. On a 1080 px screen with width 600, x 700 becomes
        // 480.
        if (x < 0) {
            x = 0
        } else if (x + width > CommonUtil.getScreenSize(context).width) {
            x = CommonUtil.getScreenSize(context).width - width
        }
        this.x = x.toFloat()

        isNew = false

        updateDisplayDate()

        // Listens for date-display-type changes; this is the registration that finalizeHusen
        // undoes.
        val filter = IntentFilter()
        filter.addAction(Config.IntentKey.UPDATE_DISP_DATE_TYPE.name)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    /**
     * The View selected state is always set; the selected_check icon follows it only when
     * enableSelect is true.
     */
    fun selectHusen(isSelected: Boolean) {
        super.setSelected(isSelected)
        if (enableSelect) {
            if (isSelected) {
                val view = findViewById<ImageView>(R.id.selected_check)
                view.visibility = View.VISIBLE
            } else {
                val view = findViewById<ImageView>(R.id.selected_check)
                view.visibility = View.INVISIBLE
            }
        }
    }

    fun setEditMode(isEditMode: Boolean) {
        nowEditting = isEditMode
        // Editing hides the text and the alarm icon and text. Leaving edit mode shows the text
        // again and leaves the alarm line to updateDisplayDate.
        if (isEditMode) {
            textView.visibility = View.INVISIBLE

            val alarmText = findViewById<TextView>(R.id.alarmText)
            alarmText.visibility = View.INVISIBLE
            val alarmIcon = findViewById<ImageView>(R.id.alarmIcon)
            alarmIcon.visibility = View.INVISIBLE
        } else {
            textView.visibility = View.VISIBLE
            // Leaving edit mode also clears husenLock and resets currentState in the shared
            // PropertyDirector, not just this note's hasLock.
            val props = PropertyDirector.getInstance(context)
            props.husenLock = false
            hasLock = false
            props.currentState = Config.HusenState.STATE_NORMAL
            updateDisplayDate()
        }
    }

    fun setCheckMark(isChecked: Boolean) {
        val imageView = findViewById<ImageView>(R.id.husen_checked)
        val headerView = findViewById<ImageView>(R.id.husen_header)

        if (isChecked) {
            imageView.visibility = View.VISIBLE
            // A checked note dims its header to 30% opacity.
            headerView.alpha = 0.3f
        } else {
            imageView.visibility = View.INVISIBLE
            headerView.alpha = 1.0f
        }
    }

    /**
     * A one-shot listener: it makes the note visible at the next global layout and then removes
     * itself.
     */
    fun adjustedSizeCheck() {
        // レイアウト完了後に表示する
        viewTreeObserver.addOnGlobalLayoutListener (object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                visibility = View.VISIBLE

                viewTreeObserver.removeOnGlobalLayoutListener(this)

            }
        })
    }

    /**
     * An explicit _height is used as given; -1 first sets a full-screen height so the text can lay
     * out unconstrained, and then sets the real height from the measured text.
     */
    fun adjustSize(_height: Int=-1) {

        val height = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        val bottomMargin = getResources().getDimensionPixelSize(R.dimen.HUSEN_BOTTOM_MARGIN)

        // sizeの調整部分
        if(_height == -1) {
            setHeight(CommonUtil.getScreenSize(context).height)
        } else {
            setHeight(_height)
        }

        // 高さ指定ありならそのまま使い、なければレイアウト後に計算する
        if (_height != -1) {
            // 最小の高さでない場合は下の余白を加える
            if (_height != height) {
                setHeight(_height + bottomMargin)
            }
            // 最大値の場合は表示行数を求める
            if (_height == PropertyDirector.getInstance(context).maxHusenHeight){
                // getFontMetrics(null) gives the line spacing, so a 900 px maximum with 60 px
                // lines allows 15 lines.
                textView.maxLines = (_height / textView.paint.getFontMetrics(null)).toInt()
            }

            visibility = View.VISIBLE
        } else {

            textView.maxLines = Int.MAX_VALUE

            viewTreeObserver.addOnGlobalLayoutListener (object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    var calcMaxHeight = PropertyDirector.getInstance(context).maxHusenHeight
                    val textH = textView.height
                    // 下のマージン分加えろし
                    val calcHeight = textH + resources.getDimensionPixelSize(R.dimen.HUSEN_MARGIN)
                    if (calcMaxHeight < calcHeight) {
                        textView.maxLines = (calcMaxHeight / textView.paint.getFontMetrics(null)).toInt()
                    } else if (calcHeight < height) {
                        calcMaxHeight = height
                    } else {
                        calcMaxHeight = calcHeight
                    }

                    // Registered inside this callback, so the note becomes visible on the layout
                    // pass that follows the height change.
                    adjustedSizeCheck()
                    // 最小の高さの場合は下の余白を付けない
                    if (calcMaxHeight != height) {
                        setHeight(calcMaxHeight + bottomMargin)
                    } else {
                        setHeight(calcMaxHeight)

                    }
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
        // テキストを再設定して再描画させる
        textView.text = textView.text
    }

    /**
     * Renders the inner layout at the default size (body plus head width, by HUSEN_HEIGHT) into a
     * new ARGB_8888 bitmap, not at the note's current size.
     */
    fun getBitmap(): Bitmap {
        val bodyWidth = getResources().getDimensionPixelSize(R.dimen.HUSEN_BODY_WIDTH)
        val headWidth = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)

        val width = bodyWidth + headWidth
        val height = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)

        val layout = findViewById<FrameLayout>(R.id.husen_layout)

        this.measure(width, height)

        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)

        layout.layout(0, 0, width, height)
        layout.draw(c)

        return b

    }

    fun updateDisplayDate() {
        val props = PropertyDirector.getInstance(context)
        val alarmIcon = findViewById<ImageView>(R.id.alarmIcon)
        val alarmText = findViewById<TextView>(R.id.alarmText)
        val textLayoutparam = textView.layoutParams as ViewGroup.MarginLayoutParams

        // The alarm line is hidden only when there is no alarm and the date display type is NONE;
        // the text then loses its -3dp pull-up.
        if (alarmTime <= 0 && props.dispDateType == PropertyDirector.DISP_DATE_TYPE.NONE.rawValue) {
            alarmIcon.visibility = View.INVISIBLE
            alarmText.visibility = View.INVISIBLE
            textLayoutparam.topMargin = CommonUtil.dp2px(context, 0)
        } else {

            alarmText.visibility = View.VISIBLE

            var time: Long
            // An alarm time takes precedence over the created or updated date. The alarm is in
            // seconds and is compared with the current time in seconds, and a past non-repeating
            // alarm is struck through.
            if (alarmTime > 0) {
                alarmIcon.visibility = View.VISIBLE
                time = alarmTime
                val paint = alarmText.paint
                // アラームかつ非繰り返しかつ過去なら
                if (alarmTime < Date().time / 1000  &&  repeatType == 0) {
                    paint.flags = alarmText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    paint.isAntiAlias = true
                } else {
                    // Only the strike-through is cleared; anti-aliasing stays.
                    paint.flags = alarmText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
            } else {
                alarmIcon.visibility = View.INVISIBLE
                // Without an alarm, NEWDATE shows the creation time and any other type shows the
                // update time.
                if (props.dispDateType == PropertyDirector.DISP_DATE_TYPE.NEWDATE.rawValue) {
                    time = createTime
                } else {
                    time = updateTime
                }
            }
            alarmText.text = DateUtil.getAlarmTimeString(context, repeatType, time)

            textLayoutparam.topMargin = CommonUtil.dp2px(context, -3)
        }
        // Assigning the params back applies the margin change and requests layout.
        textView.layoutParams = textLayoutparam
    }

    /**
     * Reassigning layoutParams is what triggers a new layout; changing the height field alone
     * would not.
     */
    fun setHeight(height: Int) {
        val husenLayoutParam = layoutParams
        husenLayoutParam.height = height
        layoutParams = husenLayoutParam
    }

    /**
     * Returns the requested height from the layout params, not the measured height.
     */
    public fun getHusenHeight(): Int {
        return getLayoutParams().height
    }

    fun setWidth(width: Int) {
        setWidth(width, null)
    }

    /**
     * The body gets the total width minus the head, the shadow is offset by how far the body
     * exceeds HUSEN_BODY_WIDTH, and the text gets the body width minus 8dp. For example, with 700
     * total, a 60 head and a 500 body, the body is 640 and the shadow x is 140.
     */
    fun setWidth(width: Int, afterGetWidth: ((Int) -> Unit)?) {
        // 自身
        var param = layoutParams
        param.width = width
        layoutParams = param
        // 体の計算と設定
        val element = findViewById<View>(R.id.husen_body)
        param = element.layoutParams
        param.width = width - getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)
        element.layoutParams = param
        // のShadow
        val shadowElement = findViewById<ImageView>(R.id.husenbodyshadow)
        shadowElement.x = width.toFloat() - getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH) - getResources().getDimensionPixelSize(R.dimen.HUSEN_BODY_WIDTH)

        val husenText = findViewById<TextView>(R.id.husen_text)

        if (afterGetWidth != null) {
            // The callback reads the text width at the next layout, after the assignment at the
            // end of this method, so it receives the new value.
            husenText.viewTreeObserver.addOnGlobalLayoutListener (object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    afterGetWidth(husenText.layoutParams.width)

                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        param = husenText.layoutParams
        val bgwidth = element.layoutParams.width
        param.width = bgwidth - CommonUtil.dp2px(context, 8)
        husenText.layoutParams = param
    }

    fun update(husenBgData: HusenBgData) {
        header.update(husenBgData)
    }
    fun updateColor(bgNo: Int) {
        // Builds a "color" background with no name; updateImage instead passes the asset directory
        // as the type, with number 0.
        header.update(HusenBgData("color", bgNo, ""))
    }
    fun setTempImage(tempImg: Bitmap) {
        header.setTempImage(tempImg)
    }
    fun updateImage(assetDirectory: String, fileName: String) {
        header.update(HusenBgData(assetDirectory, 0, fileName))
    }

    /**
     * Returns the width setWidth assigned, not a measured width.
     */
    public fun getTextWidth(): Int {
        val textView = findViewById<TextView>(R.id.husen_text)

        return textView.layoutParams.width
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }
}
