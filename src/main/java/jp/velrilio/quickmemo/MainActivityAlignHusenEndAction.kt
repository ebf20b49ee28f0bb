/*
 * Runs as the final step of a Husen alignment, saving the listener's target Husen through
 * SQLiteManager.updateHusen with false.
 */
package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.data.SQLiteManager

internal class MainActivityAlignHusenEndAction(private val listener: MainActivityAlignHusenListener) : () -> Unit {
    override fun invoke() {
        SQLiteManager(listener.activity).updateHusen(listener.targetHusen, false)
    }
}
