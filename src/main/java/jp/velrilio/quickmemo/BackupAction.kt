package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.util.FFUtil

internal class BackupAction// コンストラクタ
(private val receiver: MainActivityReceiver, private val ffUtil: FFUtil) : () -> Unit {

    override fun invoke() {
        // The first lambda shows the blocking loader while the backup runs. The trailing one hides
        // it when done.
        ffUtil.backup(receiver.activity, {
            // バックアップ処理中
            receiver.activity.showLoadingAndBlock(true)
        }) {
            // バックアップ処理完了
            receiver.activity.showLoadingAndBlock(false)
        }
    }
}
