/*
 * Runs the full-screen editor for one Husen: the constructor lifts the note out of its
 * SuperTopView parent into this view's layout, slides it to the top-left corner, grows it to fill
 * the space above the keyboard and copies its text into an EditText. A TextWatcher, two
 * global-layout listeners and a local broadcast receiver keep the word count, a hidden measuring
 * TextView, the bottom menu and the note's colour in step while editing. The menu buttons open
 * popups for font size, font colour, background, the edit log and the alarm screen, and popup
 * results come back through onChangeSize, onItemClick, onCloseEditHusenLogView and setTimer. onOK
 * or onCancel ends the session by writing the edits back to the note, moving it onto canvasView,
 * broadcasting END_EDIT_HUSEN and removing this view, and must be the last call made on it.
 */
package jp.velrilio.quickmemo.view.canvas

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Date

import jp.velrilio.quickmemo.MainActivity
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.HusenLogDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.DateUtil
import jp.velrilio.quickmemo.util.UndoRedoHelper
import jp.velrilio.quickmemo.view.canvas.edit.AlarmActivity
import jp.velrilio.quickmemo.view.canvas.edit.EditFontColorMenuView
import jp.velrilio.quickmemo.view.canvas.edit.EditFontSizeMenuView
import jp.velrilio.quickmemo.view.canvas.edit.EditHusenLogView
import jp.velrilio.quickmemo.view.canvas.edit.EditHusenMenuView
import jp.velrilio.quickmemo.view.canvas.edit.HusenLogListHolder

/**
 * Listens as the log view's close listener, the log list's item-click listener and the font-size
 * menu's change listener, so those popups report straight back into this editor.
 */
class EditHusenView: FrameLayout, EditHusenLogView.LogViewCloseListener, HusenLogListHolder.ItemClickListener, EditFontSizeMenuView.ChangeSizeListener {
    val activity: MainActivity
    /**
     * Touch-down position inside the width handle, set on ACTION_DOWN and read on every
     * ACTION_MOVE to work out how far to drag.
     */
    private lateinit var _touchPoint: Point
    private var expandHusen: java.lang.Runnable? = null
    /**
     * False until the first height animation has been built, so that only the first resize gets
     * the slower start.
     */
    var initialized: Boolean = false
    /**
     * Set while a height animation runs, so layout passes that arrive meanwhile do not start
     * another one.
     */
    var isAnimating: Boolean = false
    /**
     * Set by onOK so that layout passes during the closing animation no longer try to resize the
     * note.
     */
    var isEnding: Boolean = false
    private var husenFullHeight: Int = 0

    lateinit var husenWidthChangeButton: Button

    /**
     * Reused by the root layout listener to receive the visible window frame, which shrinks while
     * the keyboard is up.
     */
    private val viewArea = Rect()
    private val mHandler = android.os.Handler()
    val canvasView: CanvasView

    /**
     * Alarm time in seconds since the epoch, as updateAlarmDisplay compares it with the current
     * time divided by 1000; zero or less means no alarm is shown.
     */
    var _alarmTime = -1L
    var _alarmName: String = ""
    lateinit var _wordCountText: TextView
    /**
     * Text at the start of the session; onOK writes a log entry only when the final text differs
     * from it.
     */
    var startText: String = ""

    lateinit var _editText: EditText
    private val receiver: BroadcastReceiver

    lateinit var _superTopLayout: SuperTopView
    lateinit var targetHusen : Husen
    /**
     * Snapshot of text, colours, size, background and width taken before any edit, shown as entry
     * 0 in the log list so that picking it restores the opening state.
     */
    lateinit var originalHusenData: HusenLogDAO

    /**
     * Kotlin runs the property initializers declared further down, such as the prev fields and the
     * popup fields, before this body runs, so the values assigned here are not reset by them.
     */
    constructor(activity: MainActivity, context: Context?, husen: Husen, canvasView: CanvasView): super(context!!) {
        this.activity = activity
        this.canvasView = canvasView
        husenFullHeight = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_FULLHEIGHT)
        // Applies results of the colour pickers: a background change calls updateColor for the
        // "color" type and updateImage for any other type, and a font colour change goes to the
        // EditText.
        receiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if(intent.getAction() == Config.FINISHED_CHANGE_HUSEN_COLOR){
                    val type = intent.getStringExtra("bg_type")
                    if(type == "color"){
                        targetHusen.updateColor(intent.getIntExtra("bg_no", 0))
                    }
                    else{
                        targetHusen.updateImage(intent.getStringExtra("bg_type"), intent.getStringExtra("bg_name"))
                    }
                }
                else if(intent.getAction() == Config.FINISHED_CHANGE_FONT_COLOR){
                    // The colour travels as a Long extra, so it is cut back to an Int ARGB value;
                    // a missing extra gives 0.
                    _editText.setTextColor(intent.getLongExtra("fontColor", 0).toInt())
                }
            }
        }
        val filter: IntentFilter = IntentFilter()
        filter.addAction(Config.FINISHED_CHANGE_FONT_COLOR)
        filter.addAction(Config.FINISHED_CHANGE_HUSEN_COLOR)
        // Registered for the whole session; both ends of onOK unregister it before this view
        // removes itself.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        targetHusen = husen
        // Turns off the note's own touch handling while it sits inside the editor; the end of onOK
        // turns it back on.
        targetHusen.setEnabled(false)
        targetHusen.setEditMode(true)
        startText = husen.text

        // Built from an empty map and then filled field by field from the note as it stands now.
        originalHusenData = HusenLogDAO(emptyMap())
        originalHusenData.text = targetHusen.text
        originalHusenData.bg_no = targetHusen.bgNo
        originalHusenData.text_color = targetHusen.textColor
        originalHusenData.text_size = targetHusen.textSizeDp
        originalHusenData.bg_type = targetHusen.bgType
        originalHusenData.bg_name = targetHusen.bgName
        originalHusenData.width = targetHusen.getWidth()

        _alarmTime = husen.alarmTime
        _repeatType = husen.repeatType
        _alarmName = husen.alarmName

        // Height, width and position before editing; prevX and prevY are the spot the closing
        // animation returns the note to.
        prevHeight = husen.getHusenHeight()
        prevWidth = husen.getWidth()
        prevX = husen.getX()
        prevY = husen.getY()

        // Inflates the editor layout into this FrameLayout, so every findViewById below looks
        // inside that layout.
        LayoutInflater.from(context).inflate(R.layout.edit_husen_view, this)

        // xmlレイアウトの初期化
        if(!PropertyDirector.getInstance(context).isShownWidthChangeGuide()){
            // ガイド表示
            if(!PropertyDirector.getInstance(context).isLangJapanese){
                // The width-change guide has a separate image when the language setting is not
                // Japanese.
                findViewById<ImageView>(R.id.guideImage).setImageResource(R.mipmap.guidehusenwidth_en)
            }

            val layout:LinearLayout = findViewById(R.id.husenWidthGuideLayout)
            layout.setVisibility(View.VISIBLE)

            findViewById<Button>(R.id.guideOKBtn).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Dismissing the guide records it as seen, so later sessions take the branch
                    // further down that removes it at once and shows the keyboard without waiting.
                    PropertyDirector.getInstance(context).setShownWidthChangeGuide(true)
                    CommonUtil.showKeyboard(context)
                    (layout.getParent() as ViewGroup).removeView(layout)
                }
            })
        }

        // Moves the note out of its SuperTopView into the editor layout; the end of onOK adds it
        // to canvasView instead.
        _superTopLayout = husen.getParent() as SuperTopView
        _superTopLayout.removeView(husen)
        (findViewById(R.id.edit_husen_layout) as FrameLayout).addView(husen)

        husenWidthChangeButton = findViewById<Button>(R.id.husen_width_change_button)
        // Drag handle on the note's right edge: each move shifts the handle, derives the new note
        // width from where it ends up, clamps that width and pushes it to the note and to the two
        // text views.
        husenWidthChangeButton.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val x: Int = event!!.getX().toInt()
                val y: Int = event.getY().toInt()
                when{
                    // タッチダウン
                    event.getAction() == MotionEvent.ACTION_DOWN -> {
                        _touchPoint = Point(x, y)
                    }
                    // タッチアップ
                    event.getAction() == MotionEvent.ACTION_UP -> {
                    }
                    // スワイプ
                    event.getAction() == MotionEvent.ACTION_MOVE -> {
                        // Event coordinates are relative to the handle itself, and the handle
                        // moves with the finger, so the offset from the touch-down point is
                        // exactly the distance still to move.
                        val diff_x = x - _touchPoint.x

                        husenWidthChangeButton.setX(husenWidthChangeButton.getX() + diff_x)

                        val okButton = findViewById<ImageButton>(R.id.btn_husen_edit_ok)
                        // When the handle's right edge would pass under the OK button at the
                        // screen's right side, the handle is made shorter by the button's height
                        // so the two do not overlap.
                        if(husenWidthChangeButton.getX() + context.getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH) >
                            CommonUtil.getScreenSize(context).width - okButton.getLayoutParams().width){
                            husenWidthChangeButton.getLayoutParams().height = targetHusen.getHeight() - okButton.getLayoutParams().height
                        }
                        else{
                            husenWidthChangeButton.getLayoutParams().height = targetHusen.getHeight()
                        }

                        // Width runs from the note's left edge to the handle's right edge; for
                        // example a handle at x=500 with the note at x=20 and a head width of 40
                        // gives 520.
                        var width2: Int = (husenWidthChangeButton.getX() - targetHusen.getX() + context.getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)).toInt()
                        // Widths are clamped between MINMUM_HUSEN_WIDTH and the screen width minus
                        // twice HUSEN_PADDING_TOP, and in either case the handle is moved back to
                        // the clamped edge so it never drifts past the note.
                        if(width2 < context.getResources().getDimensionPixelSize(R.dimen.MINMUM_HUSEN_WIDTH)){
                            width2 = context.getResources().getDimensionPixelSize(R.dimen.MINMUM_HUSEN_WIDTH)
                            husenWidthChangeButton.setX(targetHusen.getX() + width2 - context.getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH))
                        }
                        else if(CommonUtil.getScreenSize(context).width - context.getResources().getDimensionPixelSize(R.dimen.HUSEN_PADDING_TOP) * 2 < width2){
                            width2 = CommonUtil.getScreenSize(context).width - context.getResources().getDimensionPixelSize(R.dimen.HUSEN_PADDING_TOP) * 2
                            husenWidthChangeButton.setX(targetHusen.getX() + width2 - context.getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH))
                        }

                        // The callback receives the text width that matches the new note width and
                        // resizes both the EditText and the measuring TextView on the UI thread,
                        // keeping their line wrapping the same.
                        targetHusen.setWidth(width2, { husenTextWidth: Int ->
                            activity.runOnUiThread{
                                val params = _editText.getLayoutParams()
                                params.width = husenTextWidth
                                _editText.setLayoutParams(params)

                                val textViewForCalc = findViewById<TextView>(R.id.textViewForCalc)
                                val params2 = textViewForCalc.getLayoutParams()
                                params2.width = husenTextWidth
                                textViewForCalc.setLayoutParams(params2)
                            }
                        })
                    }
                }
                // Consumes every event, so the handle keeps getting the move events of the whole
                // drag.
                return true
            }
        })

        // アニメーション開始
        val editTextPadding = getResources().getDimensionPixelSize(R.dimen.EDIT_TEXT_PADDING).toFloat()
        // Both axes animate to half of EDIT_TEXT_PADDING, which places the note near the top-left
        // corner of the editor.
        val holder_x: PropertyValuesHolder = PropertyValuesHolder.ofFloat("x", husen.getX(), editTextPadding / 2)
        val holder_y: PropertyValuesHolder = PropertyValuesHolder.ofFloat("y", husen.getY(), editTextPadding / 2)
        val animator: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(husen, holder_x, holder_y)
        animator.addListener(object : Animator.AnimatorListener{
            // Runs after the constructor has finished, so _editText is assigned by then; the
            // note's own text is hidden and the EditText laid over it takes focus.
            override fun onAnimationEnd(p0: Animator?) {
                _editText.setVisibility(View.VISIBLE)
                // テキストビューを非表示
                husen.findViewById<TextView>(R.id.husen_text).setVisibility(View.INVISIBLE)
                _editText.setVisibility(View.VISIBLE)
                _editText.requestFocus()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }

            override fun onAnimationRepeat(p0: Animator?) {
            }
        })
        animator.setDuration(200)
        animator.start()

        // 文字数テキスト設定
        _wordCountText = findViewById(R.id.wordCountText)

        // 編集テキスト設定
        _editText = findViewById(R.id.husen_edit_text)
        // Keeps the word count current on every edit; _wordCountText is assigned before this so
        // the first setText below already finds it.
        _editText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                setCharacterNum(_editText.getText().toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        // Starts the editor at the note's current text width, the same width that the drag
        // callback keeps updating.
        val textParams = _editText.getLayoutParams()
        textParams.width = targetHusen.getTextWidth()
        _editText.setLayoutParams(textParams)
        // Mirrors the EditText's text and size into the measuring TextView after each layout, so
        // its height is the wrapped text height that onOK reads when choosing the final note
        // height.
        _editText.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val textViewForCalc = findViewById<TextView>(R.id.textViewForCalc)
                textViewForCalc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, convertPx2Dp(_editText.getTextSize()).toFloat())
                textViewForCalc.setText(_editText.getText())
                textViewForCalc.requestLayout()
            }
        })

        val husenText: TextView = husen.findViewById<TextView>(R.id.husen_text)
        // This setText already fires the watcher above, so the count is correct from the first
        // frame.
        _editText.setText(husenText.getText().toString())
        _editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, convertPx2Dp(husenText.getTextSize()).toFloat())
        _editText.setTextColor(husenText.getCurrentTextColor())
        // Places the cursor after the last character.
        _editText.setSelection(husenText.getText().length)

        val textViewForCalc = findViewById<TextView>(R.id.textViewForCalc)
        val textCalcParams = textViewForCalc.getLayoutParams()
        textCalcParams.width = textParams.width
        textViewForCalc.setLayoutParams(textCalcParams)
        textViewForCalc.setText(husenText.getText())
        textViewForCalc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, convertPx2Dp(husenText.getTextSize()).toFloat())

        // Undoヘルパーを設定
        _undoRedoHelper = UndoRedoHelper(_editText)

        // 背景表示アニメーション
        val viewBg: View = findViewById<View>(R.id.edit_husen_view_bg)
        // Fades the backdrop in over 200 ms; fillAfter keeps it fully opaque once the animation
        // ends.
        val alphaAnmaition = AlphaAnimation(0.0f, 1.0f)
        alphaAnmaition.setDuration(200)
        alphaAnmaition.setFillAfter(true)
        viewBg.startAnimation(alphaAnmaition)

        // ルートレイアウトのレイアウト完了を待ち受け
        val editHusenViewLayout: FrameLayout = findViewById(R.id.edit_husen_view_layout)
        // Runs after every layout pass, including those caused by the keyboard opening or closing,
        // so the menu and the note follow the space the keyboard leaves free.
        editHusenViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // The visible frame excludes the area the keyboard covers, so its height is the
                // space left for the editor.
                editHusenViewLayout.getWindowVisibleDisplayFrame(viewArea)

                val menuLayout:LinearLayout = findViewById(R.id.edit_menu_layout)
                // Pins the menu bar to the bottom of the visible area by laying it out directly,
                // without changing its layout params.
                menuLayout.layout(menuLayout.getLeft(),
                    viewArea.bottom - viewArea.top - menuLayout.getHeight(),
                    menuLayout.getRight(),
                    viewArea.bottom - viewArea.top)

                // フォントサイズメニューがあればY位置を調整する
                if(_fontSizeMenu != null){
                    val menuHeight = getResources().getDimensionPixelSize(R.dimen.COMMON_MENU_BG_HEIGHT)
                    val padding = getResources().getDimensionPixelSize(R.dimen.PADDING)
                    // Each open popup is moved to sit just above the menu bar's new position.
                    _fontSizeMenu!!.setY(menuLayout.getY() - menuHeight - padding * 2)
                }
                // フォントカラーメニューがあればY位置を調整する
                if(_fontColorMenu != null){
                    _fontColorMenu!!.setY(menuLayout.getY() - _fontColorMenu!!.getBgHeight() - editTextPadding * 2)
                }
                // 付箋イメージメニューがあればY位置を調整する
                if(_husenMenu != null){
                    _husenMenu!!.setY(menuLayout.getY() - _husenMenu!!.getBgHeight() - editTextPadding * 2)
                }

                //付箋リサイズ
                if(!isEnding && !isAnimating){
                    // Resizes the note only when no closing animation and no other height
                    // animation is in progress.
                    isAnimating = true
                    // Target height is the visible height minus half the menu height and the edit
                    // padding; for example 1200 px visible, a 100 px menu and 20 px padding give
                    // 1130.
                    val viewHeight = viewArea.bottom - viewArea.top - (menuLayout.getHeight() / 2) - getResources().getDimensionPixelSize(R.dimen.EDIT_TEXT_PADDING)
                    // Only heights up to HUSEN_HEAD_FULLHEIGHT that differ from the current height
                    // are animated; every other case just clears the busy flag below.
                    if(viewHeight <= getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_FULLHEIGHT) && viewHeight != husen.getHeight()) {
                        // The EditText, alarm line and word count all sit 15 dp above the note's
                        // new bottom edge.
                        _editText.setHeight(viewHeight - CommonUtil.dp2px(context, 15))

                        val alarmView = findViewById<LinearLayout>(R.id.editor_alarmview)
                        alarmView.setY((viewHeight - CommonUtil.dp2px(context, 15)).toFloat())
                        _wordCountText.setY((viewHeight - CommonUtil.dp2px(context, 15)).toFloat())
                        updateAlarmDisplay()
                        val holder_height: PropertyValuesHolder = PropertyValuesHolder.ofInt("height", husen.getHeight(), viewHeight)
                        val animator: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(husen, holder_height)
                        // The first resize waits 50 ms and runs 200 ms, after the move animation
                        // has had a moment to start; later resizes run in 50 ms.
                        if(!initialized){
                            initialized = true
                            animator.setStartDelay(50)
                            animator.setDuration(200)
                        }
                        else{
                            animator.setDuration(50)
                        }
                        animator.addListener(object:Animator.AnimatorListener{
                            // Once the height settles, the width handle is stretched to the new
                            // height and placed at the note's right edge, minus the head width.
                            override fun onAnimationEnd(p0: Animator?) {
                                isAnimating = false
                                val params = husenWidthChangeButton.getLayoutParams()
                                params.height = viewHeight
                                husenWidthChangeButton.setLayoutParams(params)
                                husenWidthChangeButton.setX(husen.getX() + husen.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH))
                            }

                            override fun onAnimationCancel(p0: Animator?) {
                            }

                            override fun onAnimationStart(p0: Animator?) {
                            }

                            override fun onAnimationRepeat(p0: Animator?) {
                            }
                        })
                        // While the log view is open the animation is not started and the direct
                        // height set below is used instead.
                        if(_husenLogMenu == null) {
                            animator.start()
                        }
                        else{
                            // While the log view is open, the height is set directly to half the
                            // screen minus 40 dp and no animation runs, so the flag is released here.
                            husen.setHeight((CommonUtil.getScreenSize(context).height / 2) - CommonUtil.dp2px(context, 40))
                            isAnimating = false
                        }
                    }
                    else{
                        isAnimating = false
                    }
                }
            }
        })

        // When the guide was already seen it is removed straight away and the keyboard is shown
        // without waiting.
        if(PropertyDirector.getInstance(context).isShownWidthChangeGuide()) {
            val layout: LinearLayout = findViewById(R.id.husenWidthGuideLayout)
            (layout.getParent() as ViewGroup).removeView(layout)

            CommonUtil.showKeyboard(context)
        }

        // ボタン設定
        val okButton = findViewById<ImageButton>(R.id.btn_husen_edit_ok)
        // OK keeps the edits; see onOK.
        okButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                onOK(false)
            }
        })

        // Undo/Redoボタンのスペース位置を調整
        if(CommonUtil.dp2px(context, 310) < CommonUtil.getScreenSize(context).width){
            // On screens wider than 310 dp the spacer grows from 50 dp by the whole surplus; with
            // a density of 1 and a 360 px screen it becomes 50 + 50 = 100 px.
            val space: Space = findViewById<Space>(R.id.undoRedoPadding)
            val params = space.getLayoutParams()
            params.width = CommonUtil.dp2px(context, 50) + (CommonUtil.getScreenSize(context).width - CommonUtil.dp2px(context, 310))
            space.setLayoutParams(params)
        }

        val timerButton = findViewById<ImageButton>(R.id.menu_timer)
        timerButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Passes the current alarm values to AlarmActivity through the host activity; the
                // result is expected to come back through setTimer.
                val intent = Intent(activity, AlarmActivity::class.java)
                intent.putExtra(Config.IntentKey.ALARM_TIME.name, _alarmTime)
                intent.putExtra(Config.IntentKey.REPEAT_TYPE.name, _repeatType)
                intent.putExtra(Config.IntentKey.ALARM_NAME.name, _alarmName)
                activity.startActivityForResult(intent, Config.REQUEST_CODE.ALARM.rawValue)
            }
        })

        val undoButton = findViewById<ImageButton>(R.id.menu_undo)
        undoButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Each button acts only when the helper reports a step to undo or redo, so extra
                // taps do nothing.
                if(_undoRedoHelper.getCanUndo()) {
                    _undoRedoHelper.undo()
                }
            }
        })

        val redoButton = findViewById<ImageButton>(R.id.menu_redo)
        redoButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(_undoRedoHelper.getCanRedo()) {
                    _undoRedoHelper.redo()
                }
            }
        })

        val logButton = findViewById<ImageButton>(R.id.menu_log)
        logButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Opens the log view only once; onCloseEditHusenLogView clears the field so it can
                // be opened again.
                if(_husenLogMenu == null){
                    _husenLogMenu = EditHusenLogView(context, this@EditHusenView, targetHusen.serial)
                    _husenLogMenu!!.listener = this@EditHusenView
                    // Starts one screen height down and slides up to y=0 over 300 ms, and the
                    // keyboard is hidden so the list is not covered.
                    _husenLogMenu!!.setY(CommonUtil.getScreenSize(context).height.toFloat())
                    this@EditHusenView.addView(_husenLogMenu)
                    val holder_y: PropertyValuesHolder = PropertyValuesHolder.ofFloat("y", _husenLogMenu!!.getY(), 0f)
                    var animator: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(_husenLogMenu!!, holder_y)
                    animator.setDuration(300)
                    animator.start()
                    CommonUtil.hideKeyboard(_editText, context)
                }
            }
        })

        val sizeButton = findViewById<ImageButton>(R.id.menu_fontsize)
        sizeButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Tapping toggles this popup, and in both cases the other two popups are closed
                // after it, so at most one popup is ever shown.
                if(_fontSizeMenu == null) {
                    val menuHeight = getResources().getDimensionPixelSize(R.dimen.COMMON_MENU_BG_HEIGHT)
                    val padding = getResources().getDimensionPixelSize(R.dimen.PADDING)
                    val okButton = findViewById<ImageButton>(R.id.btn_husen_edit_ok)
                    val menuLayout = findViewById<LinearLayout>(R.id.edit_menu_layout)
                    _fontSizeMenu = EditFontSizeMenuView(context)
                    _fontSizeMenu!!.setX(okButton.getX() - CommonUtil.dp2px(context, 80))
                    _fontSizeMenu!!.setY(menuLayout.getY() - menuHeight - padding * 1)
                    _fontSizeMenu!!.setFontSize(targetHusen.textSizeDp)
                    _fontSizeMenu!!.setOnChangeSizeListener(this@EditHusenView)

                    this@EditHusenView.addView(_fontSizeMenu)
                }
                else{
                    this@EditHusenView.removeView(_fontSizeMenu)
                    _fontSizeMenu = null
                }
                // Closing the other popups comes after the toggle, so a tap that closes this popup
                // leaves no popup open.
                if(_fontColorMenu != null){
                    this@EditHusenView.removeView(_fontColorMenu)
                    _fontColorMenu = null
                }
                if(_husenMenu != null){
                    this@EditHusenView.removeView(_husenMenu)
                    _husenMenu = null
                }
            }
        })

        val colorButton = findViewById<ImageButton>(R.id.menu_fontcolor)
        colorButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Same toggle as the size menu, placed above the menu bar by its own background
                // height plus one padding.
                if(_fontColorMenu == null) {
                    val padding = getResources().getDimensionPixelSize(R.dimen.PADDING)
                    val okButton = findViewById<ImageButton>(R.id.btn_husen_edit_ok)
                    val menuLayout = findViewById<LinearLayout>(R.id.edit_menu_layout)
                    _fontColorMenu = EditFontColorMenuView(context)
                    _fontColorMenu!!.setX(okButton.getX() - CommonUtil.dp2px(context, 80))
                    _fontColorMenu!!.setY(menuLayout.getY() - _fontColorMenu!!.getBgHeight() - padding * 1)

                    this@EditHusenView.addView(_fontColorMenu)
                }
                else{
                    this@EditHusenView.removeView(_fontColorMenu)
                    _fontColorMenu = null
                }
                if(_fontSizeMenu != null) {
                    this@EditHusenView.removeView(_fontSizeMenu)
                    _fontSizeMenu = null
                }
                if(_husenMenu != null){
                    this@EditHusenView.removeView(_husenMenu)
                    _husenMenu = null
                }
            }
        })

        val imageButton = findViewById<ImageButton>(R.id.menu_husenimage)
        imageButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Same toggle again, but with two paddings of gap, matching the offset the layout
                // listener later applies.
                if(_husenMenu == null) {
                    val padding = getResources().getDimensionPixelSize(R.dimen.PADDING)
                    val okButton = findViewById<ImageButton>(R.id.btn_husen_edit_ok)
                    val menuLayout = findViewById<LinearLayout>(R.id.edit_menu_layout)
                    _husenMenu = EditHusenMenuView(context)
                    _husenMenu!!.setX(okButton.getX() - CommonUtil.dp2px(context, 80))
                    _husenMenu!!.setY(menuLayout.getY() - _husenMenu!!.getBgHeight() - padding * 2)

                    this@EditHusenView.addView(_husenMenu)
                }
                else{
                    this@EditHusenView.removeView(_husenMenu)
                    _husenMenu = null
                }
                if(_fontSizeMenu != null) {
                    this@EditHusenView.removeView(_fontSizeMenu)
                    _fontSizeMenu = null
                }
                if(_fontColorMenu != null){
                    this@EditHusenView.removeView(_fontColorMenu)
                    _fontColorMenu = null
                }
            }
        })
    }

    /**
     * Set in the constructor body, which runs after these initializers.
     */
    private var prevHeight = 0
    private var prevWidth = 0
    private var prevX: Float = 0f
    private var prevY: Float = 0f

    // Undo/Redo
    lateinit var _undoRedoHelper: UndoRedoHelper
    // フォントサイズメニュー
    var _fontSizeMenu: EditFontSizeMenuView? = null
    // フォントカラーメニュー
    var _fontColorMenu: EditFontColorMenuView? = null
    // 付箋メニュー
    var _husenMenu: EditHusenMenuView? = null
    // 付箋ログメニュー
    var _husenLogMenu: EditHusenLogView? = null

    /**
     * Cancel removes a new note entirely; for a note that is not new it takes the same path as OK.
     */
    fun onCancel(){
        onOK(true)
    }

    /**
     * Maps the slider value onto the pixel range between MIN_FONT_SIZE and MAX_FONT_SIZE; with 10
     * and 40 px a value of 0.5 gives 10 + 30 × 0.5 = 25 px.
     */
    override fun onChangeSize(size: Float) {
        val sizeMax = getResources().getDimensionPixelSize(R.dimen.MAX_FONT_SIZE)
        val sizeMin = getResources().getDimensionPixelSize(R.dimen.MIN_FONT_SIZE)
        _editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeMin + (sizeMax - sizeMin) * size)
        // The note keeps its size in whole dp, read back from the EditText so it matches what is
        // drawn.
        targetHusen.textSizeDp = convertPx2Dp(_editText.getTextSize())
    }

    /**
     * Ends the session: hides the editing chrome and keyboard, logs a changed text, copies text,
     * size and colour back to the note, then animates it home and tears this view down when the
     * animation ends.
     */
    fun onOK(isCancel: Boolean = false) {
        val context = getContext()

        // 文字の数表示を終了
        _wordCountText.setVisibility(View.INVISIBLE)

        // アラームテキスト表示を終了
        findViewById<TextView>(R.id.editor_alarmText).setVisibility(View.INVISIBLE)
        findViewById<ImageView>(R.id.editor_alarmIcon).setVisibility(View.INVISIBLE)

        // キーボードを隠す
        CommonUtil.hideKeyboard(_editText, context)

        // メニューを隠す
        val menuLayout = findViewById<LinearLayout>(R.id.edit_menu_layout)
        menuLayout.setVisibility(View.INVISIBLE)

        // ログにデータを追加
        if(startText != _editText.getText().toString()){
            // The log entry is written only when the text differs from startText.
            val dbManager = SQLiteManager(context)
            dbManager.addHusenLog(targetHusen)
        }

        // Stops the layout listener from resizing the note while it shrinks back.
        isEnding = true
        val textView = targetHusen.findViewById<TextView>(R.id.husen_text)

        // Copies the edited text into the note's own TextView before it becomes visible again.
        textView.setText(_editText.getText().toString())

        targetHusen.setEditMode(false)
        targetHusen.textSizeDp = convertPx2Dp(_editText.getTextSize())
        targetHusen.textColor = _editText.getCurrentTextColor()

        // テキストビューを表示
        textView.setVisibility(View.VISIBLE)
        _editText.setVisibility(View.INVISIBLE)

        // 高さ調整のアニメーション開始
        val minHeight = getResources().getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
        val maxHeight = PropertyDirector.getInstance(context).maxHusenHeight
        var textViewForCalc :TextView = findViewById(R.id.textViewForCalc)

        // Final height is the measured text height plus HUSEN_MARGIN, clamped between HUSEN_HEIGHT
        // and the configured maximum; for example 90 px of text with a 10 px margin and a 120 px
        // minimum gives 120.
        var toHeight: Int = textViewForCalc.getHeight() + context.getResources().getDimensionPixelSize(R.dimen.HUSEN_MARGIN)
        // 最小値チェック
        if(toHeight < minHeight){
            toHeight = minHeight
        }
        else if(maxHeight < toHeight){
            toHeight = maxHeight
        }

        // 背景アニメーション
        val viewBg: View = findViewById<View>(R.id.edit_husen_view_bg)
        val alphaAnmaition = AlphaAnimation(1.0f, 0.0f)
        alphaAnmaition.setDuration(200)
        alphaAnmaition.setFillAfter(true)
        viewBg.startAnimation(alphaAnmaition)

        // キャンセルの場合は消す
        if(isCancel){
            // A new note being cancelled is removed and finalized at once, with no closing
            // animation and no position extras in the broadcast.
            if(targetHusen.isNew){
                val parent = targetHusen.getParent() as FrameLayout
                parent.removeView(targetHusen)
                targetHusen.finalizeHusen()

                _superTopLayout.setBlock(false)
                val intent: Intent = Intent()
                intent.setAction(Config.END_EDIT_HUSEN)
                // The synchronous send delivers END_EDIT_HUSEN to the listeners before the
                // receiver is unregistered and this view is removed.
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)

                // 自身を削除
                (getParent() as FrameLayout).removeView(this)

                return
            }
        }

        // Moves the note back to where it was before editing and animates its height to toHeight,
        // all over 200 ms.
        val height_holder: PropertyValuesHolder = PropertyValuesHolder.ofInt("height", targetHusen.getHeight(), toHeight)
        val holder_x: PropertyValuesHolder = PropertyValuesHolder.ofFloat("x", targetHusen.getX(), prevX)
        val holder_y: PropertyValuesHolder = PropertyValuesHolder.ofFloat("y", targetHusen.getY(), prevY)
        val animator = ObjectAnimator.ofPropertyValuesHolder(targetHusen, holder_x, holder_y, height_holder)
        animator.setDuration(200)
        animator.addListener(object:Animator.AnimatorListener{
            // All teardown waits for the animation: the note is resized, moved to canvasView,
            // unblocked and re-enabled before the end broadcast goes out.
            override fun onAnimationEnd(p0: Animator?) {
                // 実寸のサイズ再調整
                targetHusen.adjustSize(toHeight)

                // 付箋を今の親から外してcanvasViewに追加
                (targetHusen.getParent() as FrameLayout).removeView(targetHusen)
                // The note goes to canvasView, not back to the SuperTopView it came from.
                canvasView.addView(targetHusen)

                // タッチ可能にする
                _superTopLayout.setBlock(false)
                targetHusen.setEnabled(true)

                val intent: Intent = Intent()
                // Listeners receive the note's serial, its restored position, its final height and
                // the current alarm values.
                intent.putExtra("serial", targetHusen.serial)
                intent.putExtra("x", prevX)
                intent.putExtra("y", prevY)
                intent.putExtra("height", toHeight)
                intent.putExtra(Config.IntentKey.ALARM_TIME.name, _alarmTime)
                intent.putExtra(Config.IntentKey.REPEAT_TYPE.name, _repeatType)
                intent.putExtra(Config.IntentKey.ALARM_NAME.name, _alarmName)
                intent.setAction(Config.END_EDIT_HUSEN)
                // 編集モード終了のブロードキャストを送る
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)

                // After this nothing delivers the colour broadcasts any more, so this view must
                // not be reused.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)

                // 自身を削除
                (this@EditHusenView.getParent() as FrameLayout).removeView(this@EditHusenView)
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }

            override fun onAnimationRepeat(p0: Animator?) {
            }
        })

        // アニメーション開始
        animator.start()
    }

    /**
     * Shows either characters left from 140 or a character count that ignores spaces and newlines,
     * depending on the counter setting.
     */
    fun setCharacterNum(word: String){
        val context = getContext()

        val size: Int
        val prop = PropertyDirector.getInstance(context)
        if(prop.isCountForTwitter){
            // Each pair of UTF-8 bytes counts as one, rounded up; "abc" is 3 bytes, giving 2 and
            // so 138 left.
            val twitterCount = Math.ceil(word.toByteArray(Charsets.UTF_8).size / 2.0).toInt()
            size = 140 - twitterCount
            // Below zero the count takes one warning colour, from 0 to 10 a second one, and above
            // 10 the normal grey.
            if(size < 0){
                _wordCountText.setTextColor(0xFFFF0000.toInt())
            }
            else if(size <= 10){
                _wordCountText.setTextColor(0xFFFF7F50.toInt())
            }
            else{
                _wordCountText.setTextColor(context.getColor(R.color.darkGlay))
            }
        }
        else{
            // Each split size minus one equals the number of separators, so half-width spaces,
            // full-width spaces (U+3000) and newlines are removed; "a b\nc" gives 5 − 1 − 0 − 1 =
            // 3.
            size = word.length - (word.split(" ").size - 1) - (word.split("　").size - 1) - (word.split("\n").size - 1)
            _wordCountText.setTextColor(context.getColor(R.color.darkGlay))
        }
        // The count is followed by the localized chars label.
        _wordCountText.setText(size.toString() + " " + context.getString(R.string.chars))
    }

    /**
     * Restores a log entry into the editor and onto the note: text, size and colour go to the
     * EditText and the note, the background only to the note.
     */
    override fun onItemClick(viewHolder: HusenLogListHolder, position: Int, husenLogDAO: HusenLogDAO?) {
        // 先頭は編集開始時の状態、それ以外は選択したログ
        val logData =
            when(position){
                // Row 0 is the opening snapshot, so its DAO argument is ignored; every other row
                // needs a non-null DAO.
                0 -> originalHusenData
                else -> husenLogDAO!!
            }
        val text = logData.text
        val text_size = logData.text_size
        val text_color = logData.text_color
        val bg_type = logData.bg_type
        val bg_no = logData.bg_no
        val bg_name = logData.bg_name

        // Setting the text fires the watcher, so the word count follows the restored text.
        _editText.setText(text, TextView.BufferType.NORMAL)

        targetHusen.textSizeDp = text_size
        _editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size.toFloat())

        targetHusen.textColor = text_color
        _editText.setTextColor(text_color)
        // Links use the same colour as the text.
        _editText.setLinkTextColor(text_color)

        // Backgrounds use the same split as the colour broadcast: updateColor for "color",
        // updateImage otherwise.
        if(bg_type == "color"){
            targetHusen.updateColor(bg_no)
        }
        else{
            targetHusen.updateImage(bg_type, bg_name)
        }

        val context = getContext()
        CommonUtil.tapVibrate(context)
    }

    /**
     * Clears the field so the log button can open a new log view, and brings the keyboard back
     * that opening it hid.
     */
    override fun onCloseEditHusenLogView() {
        _husenLogMenu = null
        val context = getContext()
        CommonUtil.showKeyboard(context)
    }

    /**
     * Multiplies by the display density; 16 dp at a density of 2.0 gives 32.0 px.
     */
    fun convertDp2Px(dp: Int): Float{
        val context = getContext()
        val scale = context.getResources().displayMetrics.density
        return dp * scale
    }

    /**
     * Divides by the display density and truncates; 43 px at 2.625 gives 16.38, stored as 16.
     */
    fun convertPx2Dp(px: Float): Int{
        val context = getContext()
        val scale = context.getResources().displayMetrics.density
        return (px / scale).toInt()
    }

    /**
     * Repeat type handed to and from AlarmActivity and the end broadcast; the strike-through check
     * treats 0 as not repeating.
     */
    var _repeatType = 0

    /**
     * Shows the alarm text and icon for a set alarm and strikes the text through when a
     * non-repeating alarm is already past.
     */
    fun updateAlarmDisplay(){
        val alarmText = findViewById<TextView>(R.id.editor_alarmText)
        val alarmIcon = findViewById<ImageView>(R.id.editor_alarmIcon)

        // Zero or the -1 default both hide the alarm line.
        if(_alarmTime <= 0){
            alarmText.setText("")
            alarmText.setVisibility(View.INVISIBLE)
            alarmIcon.setVisibility(View.INVISIBLE)
        }
        else{
            val context = getContext()
            alarmText.setText(DateUtil.getAlarmTimeString(context, _repeatType, _alarmTime))
            alarmText.setVisibility(View.VISIBLE)
            alarmIcon.setVisibility(View.VISIBLE)

            val paint = alarmText.getPaint()
            // The current time is divided by 1000 because _alarmTime is compared in seconds.
            if(_alarmTime < Date().time / 1000 && _repeatType == 0){
                paint.setFlags(alarmText.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
                paint.setAntiAlias(true)
            }
            else{
                // Only the strike-through is cleared; anti-aliasing stays.
                paint.setFlags(alarmText.getPaintFlags() and Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }
        }
    }

    /**
     * Keeps the editor and the note in step: the editor copy drives the display and the end
     * broadcast, the note copy stays with the note.
     */
    fun setTimer(alarmTime: Long, repeatType: Int, alarmName: String){
        _alarmTime = alarmTime
        _repeatType = repeatType
        _alarmName = alarmName
        updateAlarmDisplay()

        targetHusen.alarmTime = alarmTime
        targetHusen.repeatType = repeatType
        targetHusen.alarmName = alarmName
    }
}
