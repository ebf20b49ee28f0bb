/*
 * Callback for an FFUtil file query; on success it runs the pending afterSigninProc if one is set,
 * and it ignores the error argument.
 */
package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.util.FFUtil

internal object MainActivityOnActivityResultQueryFilesCallback : (Boolean, FFUtil.queryFiles_error) -> Unit {
    override fun invoke(result: Boolean, error: FFUtil.queryFiles_error) {
        if (result && FFUtil.getInstance().afterSigninProc != null) {
            FFUtil.getInstance().afterSigninProc!!.invoke()
        }
    }
}
