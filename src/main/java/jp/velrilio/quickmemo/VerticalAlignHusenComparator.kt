/*
 * Comparator that sorts husens from top to bottom by their y. The generic T lets it sort
 * collections that are not typed as Husen.
 */
package jp.velrilio.quickmemo

import java.util.Comparator

import jp.velrilio.quickmemo.view.canvas.Husen

/**
 * Orders husens by y, ascending. A null or non-Husen element throws at the cast.
 */
class VerticalAlignHusenComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int = compareValues((a as Husen).y, (b as Husen).y)
}
