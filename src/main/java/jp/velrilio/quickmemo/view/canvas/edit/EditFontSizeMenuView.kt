/*
 * Provides a vertical font-size slider: a touch on the background image drags a thumb along a
 * fixed track, and the thumb's position becomes a 0–1 rate. Each of the three constructors
 * inflates the same layout, hides the value preview and installs the same touch listener. On each
 * handled DOWN or MOVE, the listener clamps the thumb and derives the rate. It then passes the
 * rate to setPreviewFontSize, which moves the preview and shows the size between MIN and MAX
 * converted to dp, and hands the rate to the registered ChangeSizeListener. DOWN shows the
 * preview, and UP and CANCEL hide it. setFontSize goes the other way, placing the thumb for a
 * given dp size without notifying the listener or touching the preview.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.util.CommonUtil

/**
 * Font size selection menu view.
 */
class EditFontSizeMenuView : FrameLayout {
    /**
     * Receives the slider value from the touch handling. The argument passed here is the thumb's
     * 0–1 rate on its track, not a pixel or dp size, so a receiver maps it to a size itself.
     */
    interface ChangeSizeListener {
        fun onChangeSize(size: Float)
    }

    /**
     * Largest font size in pixels, read from a dimension resource when the view is built. In
     * setPreviewFontSize rate 1 maps to this value, and setFontSize clamps larger sizes to it.
     */
    var MAX = resources.getDimensionPixelSize(R.dimen.MAX_FONT_SIZE)
    /**
     * Smallest font size in pixels, where rate 0 maps. Both bounds are mutable, and
     * setPreviewFontSize and setFontSize read them on every call, so a change takes effect on the
     * next touch or setFontSize call.
     */
    var MIN = resources.getDimensionPixelSize(R.dimen.MIN_FONT_SIZE)

    /**
     * Stays null until setOnChangeSizeListener is called, and the touch handler skips notification
     * while it is null.
     */
    private var onChangeSizeListener: ChangeSizeListener? = null

    /**
     * Replaces any earlier listener, so only one listener receives the rate.
     */
    fun setOnChangeSizeListener(listener: ChangeSizeListener) {
        onChangeSizeListener = listener
    }

    /**
     * context!! throws if a null Context is passed.
     */
    constructor(context: Context?) : super(context!!) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.edit_fontsizemenu_view, this)

        // The preview starts hidden and is shown only after an ACTION_DOWN lands on the
        // background.
        val valuePreviewView = findViewById<FrameLayout>(R.id.valueView)
        valuePreviewView.visibility = View.INVISIBLE

        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // Event coordinates are relative to this view, so they compare directly with the
                // thumb's y and the background's x.
                val clickXFloat = event!!.x
                val clickYFloat = event.y

                // Lower end of the track, where the rate is 1. It is recomputed on every event.
                val scrollStartY = CommonUtil.dp2px(getContext(), 131).toFloat()
                // Upper end of the track, where the rate is 0. The thumb's y is always clamped
                // between these two values before the rate is taken.
                val scrollEndY = CommonUtil.dp2px(getContext(), 10).toFloat()

                // The background image bounds which touches move the thumb, and its layout-params
                // height, not its measured height, is the vertical limit.
                val editFontsizeSwich = findViewById<ImageView>(R.id.edit_fontsize_bg)
                val valuePreviewView = findViewById<FrameLayout>(R.id.valueView)
                when (event.action) {
                    // MOVE checks only the vertical bounds, so a drag keeps updating even if the
                    // finger slides left of the background. It also leaves the preview's
                    // visibility as DOWN set it.
                    MotionEvent.ACTION_MOVE -> {
                        // Only handle touches within the bg height
                        if (0 < clickYFloat && clickYFloat < editFontsizeSwich.layoutParams.height) {
                            val scrollThumb = findViewById<ImageView>(R.id.edit_fontsize_scrollthumb)
                            // A finger above the upper end leaves the thumb there with rate 0, and
                            // one below the lower end leaves it at the lower end with rate 1. In
                            // between, the thumb follows the finger, so a finger halfway along the
                            // track gives rate 0.5.
                            if (clickYFloat < scrollEndY) {
                                scrollThumb.y = scrollEndY
                            } else if (scrollStartY < clickYFloat) {
                                scrollThumb.y = scrollStartY
                            } else {
                                scrollThumb.y = clickYFloat
                            }

                            // Resolve current checked fontsize
                            // rate is (0-1)
                            val rate = (scrollThumb.y - scrollEndY) / (scrollStartY - scrollEndY)

                            // The preview is placed 12dp above the thumb, and setPreviewFontSize
                            // floors a negative result at 0.
                            setPreviewFontSize(scrollThumb.y - CommonUtil.dp2px(getContext(), 12), rate)

                            if (onChangeSizeListener != null) {
                                onChangeSizeListener!!.onChangeSize(rate)
                            }

                            return true
                        }
                        // Outside the background's height, the move is reported as not handled and
                        // the thumb stays where it was.
                        return false
                    }
                    // DOWN also requires x to be right of the background's left edge, so touches
                    // beside the image are not taken.
                    MotionEvent.ACTION_DOWN -> {
                        // Only handle touches on the bg
                        if (editFontsizeSwich.x < clickXFloat && 0 < clickYFloat && clickYFloat
                                < editFontsizeSwich.layoutParams.height) {
                            val scrollThumb = findViewById<ImageView>(R.id.edit_fontsize_scrollthumb)
                            if (clickYFloat < scrollEndY) {
                                scrollThumb.y = scrollEndY
                            } else if (scrollStartY < clickYFloat) {
                                scrollThumb.y = scrollStartY
                            } else {
                                scrollThumb.y = clickYFloat
                            }

                            // Resolve current checked fontsize
                            // rate is (0-1)
                            val rate = (scrollThumb.y - scrollEndY) / (scrollStartY - scrollEndY)

                            setPreviewFontSize(scrollThumb.y - CommonUtil.dp2px(getContext(), 12), rate)

                            if (onChangeSizeListener != null) {
                                onChangeSizeListener!!.onChangeSize(rate)
                            }

                            // Only DOWN makes the preview visible. Later MOVE events update its
                            // position and text while it stays shown.
                            valuePreviewView.visibility = View.VISIBLE

                            return true
                        }
                        // Returning false lets the event fall through to the view's own
                        // onTouchEvent.
                        return false
                    }
                    // Lifting the finger hides the preview but leaves the thumb and the last
                    // reported rate in place.
                    MotionEvent.ACTION_UP -> {
                        valuePreviewView.visibility = View.INVISIBLE
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        valuePreviewView.visibility = View.INVISIBLE
                    }
                }

                // UP, CANCEL and any other action are treated as consumed.
                return true
            }
        })
    }

    /**
     * Same inflation, hidden preview and touch handling as the one-argument constructor.
     * LayoutInflater uses this form when the view is inflated from XML with attributes.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.edit_fontsizemenu_view, this)

        val valuePreviewView = findViewById<FrameLayout>(R.id.valueView)
        valuePreviewView.visibility = View.INVISIBLE

        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                val clickXFloat = event!!.x
                val clickYFloat = event.y

                val scrollStartY = CommonUtil.dp2px(getContext(), 131).toFloat()
                val scrollEndY = CommonUtil.dp2px(getContext(), 10).toFloat()

                val editFontsizeSwich = findViewById<ImageView>(R.id.edit_fontsize_bg)
                val valuePreviewView = findViewById<FrameLayout>(R.id.valueView)
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        // Only handle touches within the bg height
                        if (0 < clickYFloat && clickYFloat < editFontsizeSwich.layoutParams.height) {
                            val scrollThumb = findViewById<ImageView>(R.id.edit_fontsize_scrollthumb)
                            if (clickYFloat < scrollEndY) {
                                scrollThumb.y = scrollEndY
                            } else if (scrollStartY < clickYFloat) {
                                scrollThumb.y = scrollStartY
                            } else {
                                scrollThumb.y = clickYFloat
                            }

                            // Resolve current checked fontsize
                            // rate is (0-1)
                            val rate = (scrollThumb.y - scrollEndY) / (scrollStartY - scrollEndY)

                            setPreviewFontSize(scrollThumb.y - CommonUtil.dp2px(getContext(), 12), rate)

                            if (onChangeSizeListener != null) {
                                onChangeSizeListener!!.onChangeSize(rate)
                            }

                            return true
                        }
                        return false
                    }
                    MotionEvent.ACTION_DOWN -> {
                        // Only handle touches on the bg
                        if (editFontsizeSwich.x < clickXFloat && 0 < clickYFloat && clickYFloat
                                < editFontsizeSwich.layoutParams.height) {
                            val scrollThumb = findViewById<ImageView>(R.id.edit_fontsize_scrollthumb)
                            if (clickYFloat < scrollEndY) {
                                scrollThumb.y = scrollEndY
                            } else if (scrollStartY < clickYFloat) {
                                scrollThumb.y = scrollStartY
                            } else {
                                scrollThumb.y = clickYFloat
                            }

                            // Resolve current checked fontsize
                            // rate is (0-1)
                            val rate = (scrollThumb.y - scrollEndY) / (scrollStartY - scrollEndY)

                            setPreviewFontSize(scrollThumb.y - CommonUtil.dp2px(getContext(), 12), rate)

                            if (onChangeSizeListener != null) {
                                onChangeSizeListener!!.onChangeSize(rate)
                            }

                            valuePreviewView.visibility = View.VISIBLE

                            return true
                        }
                        return false
                    }
                    MotionEvent.ACTION_UP -> {
                        valuePreviewView.visibility = View.INVISIBLE
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        valuePreviewView.visibility = View.INVISIBLE
                    }
                }

                return true
            }
        })
    }

    /**
     * Identical setup again, for callers that pass a default style attribute, so a change to the
     * touch rules has to be made in all three constructors.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.edit_fontsizemenu_view, this)
        val valuePreviewView = findViewById<FrameLayout>(R.id.valueView)
        valuePreviewView.visibility = View.INVISIBLE

        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            val clickXFloat = event!!.x
            val clickYFloat = event.y

            val scrollStartY = CommonUtil.dp2px(getContext(), 131).toFloat()
            val scrollEndY = CommonUtil.dp2px(getContext(), 10).toFloat()

            val editFontsizeSwich = findViewById<ImageView>(R.id.edit_fontsize_bg)
            val valuePreviewView = findViewById<FrameLayout>(R.id.valueView)
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // Only handle touches within the bg height
                    if (0 < clickYFloat && clickYFloat < editFontsizeSwich.layoutParams.height) {
                        val scrollThumb = findViewById<ImageView>(R.id.edit_fontsize_scrollthumb)
                        if (clickYFloat < scrollEndY) {
                            scrollThumb.y = scrollEndY
                        } else if (scrollStartY < clickYFloat) {
                            scrollThumb.y = scrollStartY
                        } else {
                            scrollThumb.y = clickYFloat
                        }

                        // Resolve current checked fontsize
                        // rate is (0-1)
                        val rate = (scrollThumb.y - scrollEndY) / (scrollStartY - scrollEndY)

                        // UIのプレビューを出す
                        setPreviewFontSize(scrollThumb.y - CommonUtil.dp2px(getContext(), 12), rate)

                        if (onChangeSizeListener != null) {
                            onChangeSizeListener!!.onChangeSize(rate)
                        }

                        return true
                    }
                    return false
                }
                MotionEvent.ACTION_DOWN -> {
                    // Only handle touches on the bg
                    if (editFontsizeSwich.x < clickXFloat && 0 < clickYFloat && clickYFloat < editFontsizeSwich.layoutParams.height) {
                        val scrollThumb = findViewById<ImageView>(R.id.edit_fontsize_scrollthumb)
                        if (clickYFloat < scrollEndY) {
                            scrollThumb.y = scrollEndY
                        } else if (scrollStartY < clickYFloat) {
                            scrollThumb.y = scrollStartY
                        } else {
                            scrollThumb.y = clickYFloat
                        }

                        // Resolve current checked fontsize
                        // rate is (0-1)
                        val rate = (scrollThumb.y - scrollEndY) / (scrollStartY - scrollEndY)

                        // UIのプレビューを出す
                        setPreviewFontSize(scrollThumb.y - CommonUtil.dp2px(getContext(), 12), rate)

                        if (onChangeSizeListener != null) {
                            onChangeSizeListener!!.onChangeSize(rate)
                        }

                        valuePreviewView.visibility = View.VISIBLE

                        return true
                    }
                    return false
                }
                MotionEvent.ACTION_UP -> {
                    valuePreviewView.visibility = View.INVISIBLE
                }
                MotionEvent.ACTION_CANCEL -> {
                    valuePreviewView.visibility = View.INVISIBLE
                }
            }

            return true
            }
        })
}

    /**
     * プレビューをposYの位置に移動し、割合から算出したフォントサイズを表示します
     */
    fun setPreviewFontSize(posY:Float, fontSizeRate:Float) {
        // Looks up the preview view on every call rather than keeping a reference.
        val preview = findViewById<FrameLayout>(R.id.valueView)
        // posY is the thumb's y minus the 12dp offset, so near the top of the track it can be
        // negative, and the preview is then pinned to the view's top.
        if(posY < 0) {
            preview.y = 0f
        } else {
            preview.y = posY
        }
        // フォントサイズの表示を変更
        val fontSize = CommonUtil.px2dp(context, (fontSizeRate * (MAX - MIN) + MIN).toInt())
        val tv = findViewById<TextView>(R.id.valueViewFontSize)
        // Shows the converted value as plain text with no unit appended.
        tv.setText(fontSize.toString())
    }

    /**
     * フォントサイズに合わせてスクロールつまみの位置を変更します
     */
    fun setFontSize(fontSizeDp: Int) {
        // The thumb is placed on the same track as the touches, between 10dp and 131dp. For
        // example, rate 0.5 puts it at 10 + 0.5 * 121 = 70.5dp.
        val scrollStartY = CommonUtil.dp2px(context, 131).toFloat()
        val scrollEndY = CommonUtil.dp2px(context, 10).toFloat()
        // The incoming dp size is converted to pixels so it can be compared with MIN and MAX,
        // which are pixel values.
        var fontSize = CommonUtil.dp2px(context, fontSizeDp)

        // 範囲外なら最小・最大のサイズに丸める
        if (fontSize < MIN) {
            fontSize = MIN
        } else if (MAX < fontSize) {
            fontSize = MAX
        }

        val scrollThumb = findViewById<ImageView>(R.id.edit_fontsize_scrollthumb)
        // MAX - MIN is made Float so the division is not integer division. For example, 40px with
        // MIN 20 and MAX 60 gives (40 - 20) / 40 = 0.5, where Int division would give 0.
        val rate = (fontSize - MIN) / (MAX - MIN).toFloat()

        // Only the thumb moves: the preview text is not refreshed and setting a size from code
        // raises no onChangeSize callback.
        scrollThumb.y = ((rate) * (scrollStartY - scrollEndY) + scrollEndY)
    }
}
