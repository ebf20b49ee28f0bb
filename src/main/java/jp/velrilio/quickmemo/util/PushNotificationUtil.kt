/*
 * Schedules local alarm notifications for stored timers through AlarmManager. update cancels every
 * request code recorded by the previous run, then walks the SQLite timer list, handing each timer
 * to setNotification with the next free request code and advancing by the number of alarms that
 * timer registered. setNotification turns a timer's repeat type into one or more alarms, each
 * built by getPendingIntent as a broadcast to AlarmBroadcastReceiver carrying message, serial,
 * title, base id and sound name. The highest request code used is saved in PropertyDirector so the
 * next update can cancel it, and setNotificationChannel separately registers the high-importance
 * channel on Android 8.0 and later.
 */
package jp.velrilio.quickmemo.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import java.util.Calendar
import java.util.Date
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager

class PushNotificationUtil(val _context: Context) {
		/**
		 * Source of the timer rows that update reschedules.
		 */
		val sqliteUtil = SQLiteManager(_context)

		fun update(){
			val alarmManager = _context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

			// 既存のアラームをすべて削除
			val maxAlarmManagerRequestCode = PropertyDirector.getInstance(_context).maxAlarmManagerRequestCode
			// Only a non-negative stored maximum runs the cancel loop, so the -1 stored when no
			// alarms were set cancels nothing.
			if(maxAlarmManagerRequestCode != -1 && maxAlarmManagerRequestCode >= 0){
				(0 .. maxAlarmManagerRequestCode).forEach {
					// The cancel intent carries no extras; PendingIntent matching ignores extras,
					// so request code and receiver alone identify the alarm to remove.
					alarmManager.cancel(getPendingIntent(_context, it))
					Log.d(">>>>", "タイマー解除 #" + it)
				}
			}

			// Next free request code; after the loop it equals the total alarm count, so id - 1 is
			// saved as the maximum (e.g. 3 timers registering 1, 7 and 0 alarms give codes 0..7
			// and a saved maximum of 7).
			var id = 0
			sqliteUtil.getTimerList().forEach {
				// Adding the returned count keeps each timer's alarms on their own consecutive
				// codes instead of overwriting the next timer's.
				id += setNotification(id, it.serial,  it.alert_time,  it.text, it.alarm_name, it.repeat_type)
			}

			// プロパティ保存
			PropertyDirector.getInstance(_context).maxAlarmManagerRequestCode = id -1
		}

		/**
		 * accept a notification-setting command
		 * @return 発令回数
		* */
		fun setNotification(requestCode: Int, serial: Int, alertTime: Date, body: String, alarmName: String, repeatType: Int): Int {
				// Seconds and milliseconds are cleared so the one-shot case fires on the minute;
				// the hour, minute, day and weekday read below are reused to rebuild the time for
				// repeating cases.
				val cal = Calendar.getInstance()
				cal.time = alertTime
				cal.set(Calendar.SECOND, 0)
				cal.set(Calendar.MILLISECOND, 0)
				val alertYear = cal.get(Calendar.YEAR)
				val alertMonth = cal.get(Calendar.MONTH)
				val alertDay = cal.get(Calendar.DAY_OF_MONTH) // 1-based
				val alertHour = cal.get(Calendar.HOUR_OF_DAY) // 24H制
				val alertMinute = cal.get(Calendar.MINUTE)
				val alertDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) // 1-7 1:日 2:月 3:火 4:水 5:木 6:金 7:土

				// Every alarm of one timer shares these extras, so the notification id is the base
				// request code even when counter offsets the alarm's own code.
				val intentExtrasForNotification = arrayOf<Pair<String, Any>>(
					Pair(INTENT_KEY_NOTIFICATION_MESSAGE, body),
					Pair(INTENT_KEY_NOTIFICATION_SERIAL, serial),
					Pair(INTENT_KEY_NOTIFICATION_TITLE, _context.getString(R.string.app_name)),
					Pair(INTENT_KEY_NOTIFICATION_ID, requestCode),
					Pair(INTENT_KEY_NOTIFICATION_SOUNDNAME, alarmName)
				)

				val alarmManager = _context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
				// Number of alarms registered, used both as the offset from requestCode and as the
				// return value.
				var counter = 0

				when {
						// Any value above the plain weekday type is read as a bit mask, one bit
						// per day, and each set bit gets its own weekly alarm.
						repeatType > Config.REPEAT_TYPE.DAY_OF_THE_WEEK.rawValue -> {
								// 曜日指定
								listOf(
									Calendar.SUNDAY,
									Calendar.MONDAY,
									Calendar.TUESDAY,
									Calendar.WEDNESDAY,
									Calendar.THURSDAY,
									Calendar.FRIDAY,
									Calendar.SATURDAY
								).forEachIndexed { index, day ->
										val c: Calendar = Calendar.getInstance()
										// Starts from now with the timer's hour and minute; the
										// matched branch below then moves it to that weekday
										// within the current calendar week.
										c.set(Calendar.HOUR_OF_DAY, alertHour)
										c.set(Calendar.MINUTE, alertMinute)
										c.set(Calendar.SECOND, 0)
										c.set(Calendar.MILLISECOND, 0)

										val valid = when {
												index == 0 && repeatType and Config.DayOfTheWeek.Sunday.rawValue > 0 -> {
														// 日曜日の場合
														c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
														true
												}
												index == 1 && repeatType and Config.DayOfTheWeek.Monday.rawValue > 0 -> {
														// 月曜日の場合
														c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
														true
												}
												index == 2 && repeatType and Config.DayOfTheWeek.Tuesday.rawValue > 0 -> {
														// 火曜日
														c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY)
														true
												}
												index == 3 && repeatType and Config.DayOfTheWeek.Wednesday.rawValue > 0 -> {
														// 水曜日
														c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY)
														true
												}
												index == 4 && repeatType and Config.DayOfTheWeek.Thursday.rawValue > 0 -> {
														// 木曜日
														c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY)
														true
												}
												index == 5 && repeatType and Config.DayOfTheWeek.Friday.rawValue > 0 -> {
														// 金曜日
														c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY)
														true
												}
												index == 6 && repeatType and Config.DayOfTheWeek.Saturday.rawValue > 0 -> {
														// 土曜日
														c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
														true
												}
												else -> false
										}

										if (valid == true) {
												// A weekday earlier this week, or today at a passed
												// time, is pushed one week ahead.
												if (c.timeInMillis < Date().time) {
														// 既に実行日時を過ぎていたら1週間ずらす
														Log.d("date", c.get(Calendar.YEAR).toString() + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE))
														val n: Calendar = Calendar.getInstance()
														Log.d("date2", n.get(Calendar.YEAR).toString() + "/" + (n.get(Calendar.MONTH) + 1) + "/" + n.get(Calendar.DAY_OF_MONTH) + "/" + n.get(Calendar.HOUR_OF_DAY) + ":" + n.get(Calendar.MINUTE))
														// Calendar is lenient, so an overflowing day rolls
														// into the next month, e.g. day 28 + 7 in a 30-day
														// month becomes the 5th.
														c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 7)
												}
												val pendingIntent = getPendingIntent(_context, requestCode + counter, intentExtrasForNotification)
												// Repeats every 7 days from the first firing time.
												alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.timeInMillis, AlarmManager.INTERVAL_DAY * 7, pendingIntent)
												counter++
										}
								}

						}
						// One-shot timers are set only while still in the future; past ones
						// register nothing and return 0.
						repeatType == Config.REPEAT_TYPE.NON.rawValue -> {
								if(cal.timeInMillis > Date().time){
										val pendingIntent = getPendingIntent(_context, requestCode, intentExtrasForNotification)
										// Exact and allowed to fire while the device is idling.
										alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis , pendingIntent)
										counter++
								}
						}
						repeatType == Config.REPEAT_TYPE.DAILY.rawValue -> {
								// 毎日
								val c : Calendar = Calendar.getInstance()
								c.set(Calendar.HOUR_OF_DAY, alertHour)
								c.set(Calendar.MINUTE, alertMinute)
								c.set(Calendar.SECOND, 0)
								c.set(Calendar.MILLISECOND, 0)
								// If today's time has already passed, the first firing moves to
								// tomorrow, e.g. 08:00 at 09:30 starts tomorrow at 08:00.
								if(c.timeInMillis < Date().time){
										// 既に実行日時を過ぎていたら1日ずらす
										c.add(Calendar.DAY_OF_MONTH, 1)
								}

								val pendingIntent = getPendingIntent(_context, requestCode + counter, intentExtrasForNotification)
								alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
								counter++
						}
						repeatType == Config.REPEAT_TYPE.WEEKLY.rawValue -> {
								// 毎週
								val c : Calendar = Calendar.getInstance()
								c.set(Calendar.HOUR_OF_DAY, alertHour)
								c.set(Calendar.MINUTE, alertMinute)
								c.set(Calendar.SECOND, 0)
								c.set(Calendar.MILLISECOND, 0)
								// Uses the weekday of the stored alert time, not of today.
								c.set(Calendar.DAY_OF_WEEK, alertDayOfWeek)
								if(c.timeInMillis < Date().time){
										// 既に実行日時を過ぎていたら1週間ずらす
										c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 7)
								}

								val pendingIntent = getPendingIntent(_context, requestCode + counter, intentExtrasForNotification)
								alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.timeInMillis, AlarmManager.INTERVAL_DAY * 7, pendingIntent)
								counter++
						}
						// Registers up to 12 one-shot exact alarms, one for the current month and
						// each of the next 11, since a monthly interval cannot be expressed as a
						// fixed repeat period.
						repeatType == Config.REPEAT_TYPE.MONTHLY.rawValue -> {
								// 毎月
								repeat(12){
										val c : Calendar = Calendar.getInstance()
										// May exceed 11; the lenient calendar carries it into the
										// next year, e.g. month 13 becomes February of next year.
										val modifiedValue = c.get(Calendar.MONTH) + it
										c.set(Calendar.MONTH, modifiedValue)
										c.set(Calendar.DAY_OF_MONTH, alertDay) // 1-based
										c.set(Calendar.HOUR_OF_DAY, alertHour)
										c.set(Calendar.MINUTE, alertMinute)
										c.set(Calendar.SECOND, 0)
										c.set(Calendar.MILLISECOND, 0)

										// A day missing from the month rolls forward, e.g. day 30
										// set in February lands in March, so the month no longer
										// equals modifiedValue % 12 and the month is skipped.
										val isValid = c.get(Calendar.MONTH) == modifiedValue % 12
										if(isValid && c.timeInMillis > Date().time){
												// 有効な日付で、かつ現在時刻より未来だけを追加する
												val pendingIntent = getPendingIntent(_context, requestCode + counter, intentExtrasForNotification)
												alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.timeInMillis, pendingIntent)
												counter++
										}
								}
						}
				}
				// Zero when nothing was scheduled, e.g. a past one-shot timer or a weekday mask
				// with no day bits set.
				return counter
		}

		/**
		 * 定数
		* */
		companion object {
				/**
				 * Extra keys shared with whatever reads the broadcast intent.
				 */
				val INTENT_KEY_NOTIFICATION_ID = "INTENT_KEY_NOTIFICATION_ID"
				val INTENT_KEY_NOTIFICATION_NOTE_ID = "INTENT_KEY_NOTIFICATION_NOTE_ID"
				val INTENT_KEY_NOTIFICATION_SERIAL = "INTENT_KEY_NOTIFICATION_SERIAL"
				val INTENT_KEY_NOTIFICATION_TITLE = "INTENT_KEY_NOTIFICATION_TITLE"
				val INTENT_KEY_NOTIFICATION_MESSAGE = "INTENT_KEY_NOTIFICATION_MESSAGE"
				val INTENT_KEY_NOTIFICATION_SOUNDNAME = "INTENT_KEY_NOTIFICATION_SOUNDNAME"
				/**
				 * Used only by setNotificationChannel; channels exist from Android 8.0 on.
				 */
				val CHANNEL_ID = "localpush" // target 8.0 or later only
		}

		/**
		 * 受信用のBroadcastReceiverを指定したPendingIntentを発行
		 * @param intentExtras : intentに含められるデータ Pair(キー文字列, 値(String or Int)) [オプション]
		* */
		fun getPendingIntent(context: Context, requestCode: Int, intentExtras: Array<Pair<String, Any>> = emptyArray()) : PendingIntent {
				// Extras are copied by type: String and Int values are stored as such, anything
				// else is logged and dropped.
				val intent = Intent(context, AlarmBroadcastReceiver::class.java)
				intentExtras.forEach {
						when {
								// 扱える型かどうか
								it.second is String -> intent.putExtra(it.first, it.second.toString())
								it.second is Int -> intent.putExtra(it.first, it.second.toString().toInt())
								else -> {
										Log.d(">>>>>", "intentへのデータセットが無視されました")
								}
						}
				}
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
				// same request code, so reusing a code redirects that alarm to the new data.
				return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
		}

		fun setNotificationChannel(soundName: String) {
				// Below Android 8.0 nothing is registered.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						val channel = NotificationChannel(
								CHANNEL_ID,
								"alarm",
								NotificationManager.IMPORTANCE_HIGH
						)
						channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
						channel.enableVibration(true)
						channel.enableLights(true)
						// Plays the default notification sound, passing no audio attributes.
						channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
						channel.setShowBadge(false)
						// 登録
						val notificationManager: NotificationManager = _context.getSystemService(NotificationManager::class.java)
						notificationManager.createNotificationChannel(channel)
				}
		}
}
