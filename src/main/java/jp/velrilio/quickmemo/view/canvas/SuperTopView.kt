/*
 * Acts as a foremost layer that swallows touches after setBlock(true) has been called; while it is
 * unblocked, its listener returns false and leaves the touch to other handlers.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * FrameLayout継承。最前面に存在するViewを想定。
 * "isBlock"をオンにするとタッチイベントをブロックする。処理スキップ。
 */
class SuperTopView : FrameLayout, View.OnTouchListener {

    private var isBlock = false

    fun setBlock(isBlock: Boolean) {
        this.isBlock = isBlock
    }

    /**
     * Each constructor asserts a non-null context and installs this view as its own touch
     * listener.
     */
    constructor(context: Context?) : super(context!!) {
        setOnTouchListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        setOnTouchListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        setOnTouchListener(this)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return isBlock
    }
}
