/*
 * Waits for one broadcast action, UPDATE_DISP_DATE_TYPE, and answers it by calling
 * updateDisplayDate on the husen it was built for.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import jp.velrilio.quickmemo.data.Config

/**
 * Redraws the husen's date line when the date display setting changes. Husen registers it for
 * UPDATE_DISP_DATE_TYPE in the stored-note constructor and unregisters it in finalizeHusen.
 */
class HusenReceiver(private val husen: Husen) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The action is matched against the enum constant's name; any other action is ignored.
        if (intent.action == Config.IntentKey.UPDATE_DISP_DATE_TYPE.name) {
            husen.updateDisplayDate()
        }
    }
}
