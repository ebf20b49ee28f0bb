/*
 * Runs a restore through FFUtil once sign-in is done, with MainActivity's blocking loader shown
 * while it runs. An instance is called with no arguments, as a plain callback.
 */
package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.util.FFUtil

internal class RestoreSignInCallback// コンストラクタ
(private val activity: MainActivity, private val ffUtil: FFUtil) : () -> Unit {

    override fun invoke() {
        // The first lambda shows the blocking loader while the restore runs. The trailing one
        // hides it when done.
        ffUtil.restore(activity, {
            // リストア処理中
            activity.showLoadingAndBlock(true)
        }) {
            // リストア処理完了
            activity.showLoadingAndBlock(false)
        }
    }
}
