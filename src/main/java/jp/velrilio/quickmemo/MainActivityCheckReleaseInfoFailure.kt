/*
 * Runnable that shows an alert reading "error" on the given activity, set up by
 * MainActivityCheckReleaseInfoAlert.
 */
package jp.velrilio.quickmemo

import org.jetbrains.anko.alert

internal class MainActivityCheckReleaseInfoFailure(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.alert(message = "error", init = MainActivityCheckReleaseInfoAlert).show()
    }
}
