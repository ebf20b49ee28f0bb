package jp.velrilio.quickmemo

import android.content.Context
import jp.velrilio.quickmemo.data.SQLiteManager

/**
 * Stores the target husen in the database once position adjustment finishes.
 */
internal class MainActivityAlignHusenEndAction(private val listener: MainActivityAlignHusenListener) : () -> Unit {
    override fun invoke() {
        SQLiteManager((listener.activity as Context)).updateHusen(listener.targetHusen, false)
    }
}
