/*
 * Handles the log-out alert's OK button and does nothing when pressed.
 */
package jp.velrilio.quickmemo.view.setting.backup

import android.content.DialogInterface

internal object LogOutAlertOk : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // 何もしない
    }

}
