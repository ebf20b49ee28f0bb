/*
 * Configures a log-out alert that cannot be cancelled and whose only button is OK, handled by
 * LogOutAlertOk.
 */
package jp.velrilio.quickmemo.view.setting.backup

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object LogOutAlert : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.apply {
            isCancelable = false
            positiveButton(android.R.string.ok, LogOutAlertOk)
        }

    }
}
