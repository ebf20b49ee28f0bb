/*
 * Predicate over CanvasView that returns true for every view, so any filter using it keeps them
 * all.
 */
package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.view.canvas.CanvasView

internal object MainActivityInitCanvasViewsFilter : (CanvasView) -> Boolean {
    override fun invoke(canvasView: CanvasView): Boolean {
        return true
    }
}
