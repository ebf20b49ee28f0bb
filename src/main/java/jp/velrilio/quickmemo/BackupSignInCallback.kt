/*
 * Runs a backup through FFUtil once sign-in is done, with MainActivity's blocking loader shown
 * while it runs. An instance is called with no arguments, as a plain callback.
 */
package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.util.FFUtil

internal class BackupSignInCallback// コンストラクタ
(private val activity: MainActivity, private val ffUtil: FFUtil) : () -> Unit {

    override fun invoke() {
        // The first lambda shows the blocking loader while the backup runs. The trailing one hides
        // it when done.
        ffUtil.backup(activity, {
            // バックアップ処理中
            activity.showLoadingAndBlock(true)
        }) {
            // バックアップ処理完了
            activity.showLoadingAndBlock(false)
        }
    }
}
