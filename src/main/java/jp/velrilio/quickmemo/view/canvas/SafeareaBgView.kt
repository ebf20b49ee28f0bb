package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Background of the safe-area strip under the husen stock (canvas_bottom_view). CanvasBottomView
 * moves it to the end of its children, or drops it when no safe area is needed.
 */
class SafeareaBgView(context: Context, attrs: AttributeSet?) : View(context, attrs)
