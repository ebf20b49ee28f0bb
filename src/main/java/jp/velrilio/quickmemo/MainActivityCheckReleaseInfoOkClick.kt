/*
 * Handler for the OK button that does nothing, so the click triggers no extra work.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface

internal object MainActivityCheckReleaseInfoOkClick : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
