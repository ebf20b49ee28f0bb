/*
 * A ViewPager whose swiping can be switched off. While it is disabled, both touch handlers return
 * false without calling the base class, so no drag starts and the events stay unconsumed.
 */
package jp.velrilio.quickmemo.common

import android.content.Context
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class QMViewPager(context: Context) : ViewPager(context) {
    private var isEnable = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.isEnable) {
            super.onTouchEvent(event)
        } else {
            false
        }

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.isEnable) {
            super.onInterceptTouchEvent(event)
        } else false

    }

    fun setPagingEnabled(isEnable: Boolean) {
        this.isEnable = isEnable
    }
}
