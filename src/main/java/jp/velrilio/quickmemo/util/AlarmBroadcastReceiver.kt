/*
 * Turns an alarm broadcast into a visible notification: onReceive reads the id, title, message and
 * serial extras stored under PushNotificationUtil keys, builds an expandable notification on that
 * class's channel, and attaches a tap action that reopens MainActivity carrying the serial.
 */
package jp.velrilio.quickmemo.util

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import jp.velrilio.quickmemo.MainActivity
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config

/**
 * アラーム受信時に通知を表示する
 */
class AlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // インテントから通知内容取得
        val notificationId: Int = intent!!.getIntExtra(PushNotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0)
        val message: String? = intent.getStringExtra(PushNotificationUtil.INTENT_KEY_NOTIFICATION_MESSAGE)
        // A missing serial falls back to -1 and a missing id to 0, so alarms without an id share
        // notification id 0 and replace each other.
        val serial: Int = intent.getIntExtra(PushNotificationUtil.INTENT_KEY_NOTIFICATION_SERIAL, -1)
        val title: String? = intent.getStringExtra(PushNotificationUtil.INTENT_KEY_NOTIFICATION_TITLE)

        // 通知設定
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context!!, PushNotificationUtil.CHANNEL_ID)
        builder.setSmallIcon(R.mipmap.push_small_icon)
        // ライト・サウンド・バイブレーションの設定
        builder.setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setAutoCancel(true)
        // 複数行のメッセージ:
        val bigTextStyle: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(title)
        bigTextStyle.bigText(message)
        // スタイルをビルダーに指定:
        builder.setStyle(bigTextStyle)
        val intent1: Intent = Intent(context.applicationContext, MainActivity::class.java)
        // 起動時に参照するSerialを渡す
        intent1.putExtra(Config.IntentKey.SERIAL.name, serial)
        // NEW_TASK is required when starting an activity from a receiver context; CLEAR_TASK drops
        // any existing task so MainActivity starts fresh.
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // With request code 0 and FLAG_UPDATE_CURRENT every alarm reuses one PendingIntent, so its
        // serial extra is overwritten by the latest notification.
        val pi: PendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pi)
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

        val pushUtil: PushNotificationUtil = PushNotificationUtil(context)
        // Runs before notify so the channel setup is done before the notification is posted on
        // CHANNEL_ID.
        pushUtil.setNotificationChannel("")
        notificationManager.notify(notificationId, builder.build())
        Log.d(">>>>", "AlarmBroadcastReceiver::onReceive #" + notificationId + " :msg=" + message)
    }
}
