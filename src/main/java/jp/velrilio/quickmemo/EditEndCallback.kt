/*
 * Finishes a husen edit from the extras of the given Intent. It writes the husen row, sets or
 * clears its alarm from the ALARM_TIME, ALARM_NAME and REPEAT_TYPE extras, and refreshes the push
 * notifications through PushNotificationUtil.
 */
package jp.velrilio.quickmemo

import android.content.Context
import android.content.Intent

import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.PushNotificationUtil
import jp.velrilio.quickmemo.view.canvas.Husen

/**
 * Runs after a husen is edited. It inserts or updates the husen, syncs its timers and
 * notifications, and unlocks it last.
 */
class EditEndCallback(private val activity:MainActivity,
                      private val husen:Husen,
                      private val context:Context,
                      private val intent:Intent
) : () -> Unit {

    override fun invoke() {
        // 新規の場合追加、更新の場合更新
        if(husen.isNew) {
            // isNew and page are set before addHusen, so the stored row has the current page.
            husen.isNew = false
            husen.page = activity.pageControl.currentPage
            // addHusen inserts a row for a new husen, while the else branch updates the existing
            // row. Because isNew is cleared here, a later call on the same husen takes the update
            // path.
            SQLiteManager(context).addHusen(husen)

            // ページ数表示を更新
            activity.updatePageControlDisplay()
        }
        else {
            SQLiteManager(context).updateHusen(husen)
        }

        // ゴミ箱を閉じる
        activity.closeTrashCan()

        // アラーム時間が設定されていれば設定
        if(intent.getLongExtra(Config.IntentKey.ALARM_TIME.name, 0) > 0L){
            // This is reached only when ALARM_TIME is non-zero, so the -1 default is never used.
            SQLiteManager(activity).setTimer(intent.getLongExtra(Config.IntentKey.ALARM_TIME.name,-1),
                    intent.getStringExtra(Config.IntentKey.ALARM_NAME.name),
                    intent.getIntExtra(Config.IntentKey.REPEAT_TYPE.name, 0),
                    husen.serial
            )
        }else{
            // A missing, zero or off (-1) alarm time removes every timer of this husen.
            SQLiteManager(activity).deleteHusenTimers(husen)
        }

        // Notifications are refreshed after the timers change, so they reflect the alarm that was
        // just set or removed.
        PushNotificationUtil(activity).update()
        husen.isLock = false
    }
}
