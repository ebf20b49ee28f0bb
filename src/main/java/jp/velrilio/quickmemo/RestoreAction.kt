package jp.velrilio.quickmemo

import jp.velrilio.quickmemo.util.FFUtil

internal class RestoreAction// コンストラクタ
(private val receiver: MainActivityReceiver, private val ffUtil: FFUtil) : () -> Unit {

    override fun invoke() {
        // The first lambda shows the blocking loader while the restore runs. The trailing one
        // hides it when done.
        ffUtil.restore(receiver.activity, {
            // リストア処理中
            receiver.activity.showLoadingAndBlock(true)
        }) {
            // リストア処理完了
            receiver.activity.showLoadingAndBlock(false)
        }
    }
}
