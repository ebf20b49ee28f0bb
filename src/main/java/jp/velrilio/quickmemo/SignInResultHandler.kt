/*
 * Single shared callback that receives the sign-in outcome. On success it starts a file query on
 * the shared FFUtil instance with MainActivityOnActivityResultQueryFilesCallback.
 */
package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.util.FFUtil

internal object SignInResultHandler : (Boolean) -> Unit{
    override fun invoke(result: Boolean) {
        // Queries files after a successful sign-in; a failed sign-in does nothing.
        if (result) {
            FFUtil.getInstance().queryFiles(MainActivityOnActivityResultQueryFilesCallback)
        }
    }
}
