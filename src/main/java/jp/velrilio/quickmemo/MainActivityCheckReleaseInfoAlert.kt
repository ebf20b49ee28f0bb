/*
 * Sets up the release-info error alert with a single OK button, handled by
 * MainActivityCheckReleaseInfoOkClick.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object MainActivityCheckReleaseInfoAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton(android.R.string.ok, MainActivityCheckReleaseInfoOkClick)
    }
}
