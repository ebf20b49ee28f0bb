/*
 * A FrameLayout base for canvas items that carries depth and depthUpdateTime; CanvasView sorts its
 * loaded items by depthUpdateTime before adding them.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class CanvasObject(context: Context?, attributeSet: AttributeSet?, defStyle: Int) : FrameLayout(
    context!!, attributeSet, defStyle) {

    var depth = 0
    var depthUpdateTime = 0L

    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

}
