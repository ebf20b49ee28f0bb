/*
 * Converts epoch times between seconds and milliseconds and turns them, along with alarm repeat
 * settings, into display text. The date formatters first pass input through
 * epocTimeSec2EpocTimeMill and pick a Japanese or English pattern from PropertyDirector's
 * isLangJapanese flag. The calendar-based formatters instead pick their argument order by matching
 * a resource string against a known Japanese pattern. getAlarmTimeString builds its text from
 * chosenWeeksString, epoc2timeString and epoc2timerString, depending on the repeat type. All
 * methods live in the companion object and keep no state of their own.
 */
package jp.velrilio.quickmemo.util

import android.content.Context
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config.DayOfTheWeek
import jp.velrilio.quickmemo.data.Config.REPEAT_TYPE
import jp.velrilio.quickmemo.data.PropertyDirector
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtil {


    companion object{


        /**
         * Values above 10^12 are taken as milliseconds and divided by 1000, so 1700000000000
         * becomes 1700000000. A value at or below the threshold, such as 1700000000, is assumed to
         * be seconds already and returned unchanged.
         */
        fun epocTimeMill2EpocTimeSec(epocTime: Long): Long{
            if (epocTime > 1000000000000L) {
                // ミリ秒なので秒に変換して返す
                return epocTime / 1000L
            }
            return epocTime
        }

        /**
         * 時間付き日付の文字列を取得
         */
        fun epoc2timerString(context: Context, epocTime: Long): String {
            val date = Date(epocTimeSec2EpocTimeMill(epocTime))
            // Japanese uses the 24-hour H field with the default locale. Other languages use K, an
            // hour from 0 to 11, with an English AM/PM marker, so 13:05 prints as 1:05 PM and
            // 12:05 as 0:05 PM.
            val sdf: SimpleDateFormat = if (PropertyDirector.getInstance(context).isLangJapanese)
                SimpleDateFormat("yyyy/MM/dd H:mm")
            else
                SimpleDateFormat("yyyy/MM/dd K:mm a", Locale.ENGLISH)
            return sdf.format(date)
        }

        /**
         * 時間を取得
         */
        fun epoc2timeString(context: Context, epocTime: Long): String {
            val date = Date(epocTimeSec2EpocTimeMill(epocTime))
            // This is the same language choice as epoc2timerString, but the pattern has no date
            // part.
            val sdf: SimpleDateFormat = if (PropertyDirector.getInstance(context).isLangJapanese)
                SimpleDateFormat("H:mm")
            else
                SimpleDateFormat("K:mm a", Locale.ENGLISH)
            return sdf.format(date)
        }


        /**
         * 選択された曜日の文字列を取得
         * 日、月、火、水、木、金、土で並べる
         * カンマ区切りも選択可能
         */
        fun chosenWeeksString(
            context: Context,
            chosenDayOfTheWeeks: Int,
            addComma: Boolean = false
        ): String {

            // 順序を設定 日月火という順でアラームが鳴ってほしい
            // 曜日の名称
            val daysArray = listOf(DayOfTheWeek.Sunday.rawValue
                ,DayOfTheWeek.Monday.rawValue
                ,DayOfTheWeek.Tuesday.rawValue
                ,DayOfTheWeek.Wednesday.rawValue
                ,DayOfTheWeek.Thursday.rawValue
                ,DayOfTheWeek.Friday.rawValue
                ,DayOfTheWeek.Saturday.rawValue)
            // The position in this list must match daysArray, so that the flag at index i is shown
            // with the label at index i.
            val daysStringArray = listOf(R.string.alarm_short_sunday
                ,R.string.alarm_short_monday
                ,R.string.alarm_short_tuesday
                ,R.string.alarm_short_wednesday
                ,R.string.alarm_short_thursday
                ,R.string.alarm_short_friday
                ,R.string.alarm_short_saturday)


            // 存在する曜日を入れておく
            var daysText = ""

            /*
             * アラームの繰り返しを表すフラグ42を送付してきた場合に
             * 42&1,42&2,42&4,42&8,42&16,42&32,42&64はその曜日が含んでいるか
             */
            for (i in 0..(daysArray.size - 1)) {
                // A day is included when its rawValue shares a bit with the mask. Output always
                // follows list order, Sunday first, whatever order the bits are in. The comma goes
                // in only when text is already present, so there is never a leading comma. If no
                // bits match, the result is empty.
                if ((daysArray[i] and chosenDayOfTheWeeks) > 0) {
                    // 日月火水木金土の順で含まれている間
                    if (addComma && daysText != "") {
                        // カンマを付け加えるパターン
                        daysText += ","
                    }
                    daysText += context.getString(daysStringArray[i])
                }
            }
            return daysText
        }


        /**
         * アラームの時刻を返す
         */
        fun getAlarmTimeString(context: Context, repeatType: Int, alertTime: Long): String {
            // アラームが鳴る時刻
            var altText = " - "
            // This greater-than test runs before the equality tests, so any value above
            // DAY_OF_THE_WEEK is read as a weekday bit mask. A value equal to DAY_OF_THE_WEEK, or
            // one matching no branch, keeps the " - " placeholder.
            if (repeatType > REPEAT_TYPE.DAY_OF_THE_WEEK.rawValue) {
                // 曜日指定で繰り返すパターンの時は表示を変える
                altText = chosenWeeksString(context, repeatType, false) + " " + epoc2timeString(
                    context,
                    alertTime
                )
            } else if (repeatType == REPEAT_TYPE.NON.rawValue) {
                // A non-repeating alarm shows its full date and time, not just the time.
                altText = epoc2timerString(context, alertTime)
            } else if (repeatType == REPEAT_TYPE.DAILY.rawValue) {
                val daily: String = context.getString(R.string.alarm_repeat_daily)
                // In Japanese the repeat label comes before the time. Otherwise it follows the
                // time, as in "7:30 AM" plus the daily label.
                altText = if (PropertyDirector.getInstance(context).isLangJapanese)
                    daily + " " + epoc2timeString(context, alertTime)
                else
                    epoc2timeString(context, alertTime) + " " + daily
            } else if (repeatType == REPEAT_TYPE.WEEKLY.rawValue) {
                val weekly: String = context.getString(R.string.alarm_repeat_weekly)
                altText = if (PropertyDirector.getInstance(context).isLangJapanese)
                    weekly + " " + epoc2timeString(context, alertTime)
                else
                    epoc2timeString(context, alertTime) + " " + weekly
            } else if (repeatType == REPEAT_TYPE.MONTHLY.rawValue) {
                // MONTHLY
                val monthly: String = context.getString(R.string.alarm_repeat_monthly)
                altText = if (PropertyDirector.getInstance(context).isLangJapanese)
                    monthly + " " + epoc2timeString(context, alertTime)
                else
                    epoc2timeString(context, alertTime) + " " + monthly
            }
            return altText
        }

        /**
         * HH:mm形式のテキストを日本語か日本語以外かで変える
         */
        fun epoc2HHmmString(context: Context, epocTime: Long): String {
            // The Calendar uses the default time zone. epocTime goes in as milliseconds with no
            // seconds conversion here.
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(epocTime)
            val hour = calendar[Calendar.HOUR_OF_DAY]
            // HOUR runs from 0 to 11, so 13:25 gives 1 and noon gives 0.
            val hour12 = calendar[Calendar.HOUR]
            val min = calendar[Calendar.MINUTE]
            val format: String =
                context.resources.getString(R.string.HHmm_format) // "%d:%02d"
            // Only a resource equal to this exact pattern gets the 24-hour hour. Any other pattern
            // is given a third "am" or "pm" argument, so 13:25 becomes 1:25 pm.
            if (format == "%d:%02d") {
                return String.format(format, hour, min)
            }
            // 13:25 -> 1:25 pm
            return if (Calendar.AM == calendar[Calendar.AM_PM])
                String.format(format, hour12, min, "am")
            else
                String.format(format, hour12, min, "pm")
        }

        /**
         * YYYY/MM/DD形式のテキストを日本語か日本語以外かで変える
         */
        fun epoc2YYYYMMDDString(context: Context, epocTime: Long): String {
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(epocTime)
            val year = calendar[Calendar.YEAR]
            // Calendar.MONTH is zero-based, so January reads 0 and is shifted to 1.
            val month = calendar[Calendar.MONTH] + 1
            val date = calendar[Calendar.DATE]
            val format: String =
                context.resources.getString(R.string.yyyymmdd_format) // "%d年%d月%d日"
            // The Japanese pattern takes year, month and day in that order. Any other resource
            // gets month, day and year, so 2024-03-09 would fill a month/day/year pattern as 3, 9,
            // 2024.
            return if (format == "%d年%d月%d日") {
                String.format(format, year, month, date) // x年x月x日
            } else {
                String.format(format, month, date, year) // mm/dd/yyyy
            }
        }

        /**
         * REPEAT_TYPE から表示文字列を得る
         * REPEAT_TYPE.DAY_OF_THE_WEEK にはさらにチェックした曜日を加える
         */
        fun repeatString(context: Context, repeatType: Int): String {
            // As in getAlarmTimeString, values above DAY_OF_THE_WEEK are tested first and get the
            // generic day-of-week label without the chosen days. Unmatched values, including
            // DAY_OF_THE_WEEK itself, end at the non-repeat label.
            if (repeatType > REPEAT_TYPE.DAY_OF_THE_WEEK.rawValue) {
                // 曜日指定で繰り返すパターンの時は表示を変える
                return context.getString(R.string.alarmDayOfTheWeek)
            } else if (repeatType == REPEAT_TYPE.NON.rawValue) {
                // 繰り返しなし
                return context.getString(R.string.alarm_repeat_non)
            } else if (repeatType == REPEAT_TYPE.DAILY.rawValue) {
                // 毎日繰り返すパターン
                return context.getString(R.string.alarm_repeat_daily)
            } else if (repeatType == REPEAT_TYPE.WEEKLY.rawValue) {
                return context.getString(R.string.alarm_repeat_weekly)
            } else if (repeatType == REPEAT_TYPE.MONTHLY.rawValue) {
                return context.getString(R.string.alarm_repeat_monthly)
            }
            // NON
            return context.getString(R.string.alarm_repeat_non)
        }

        fun repeatType(context: Context, repeatType: Int): String {
            // Unlike repeatString, weekday bit masks have no branch here and fall to else, so they
            // show the non-repeat label.
            return when (repeatType) {
                REPEAT_TYPE.DAILY.rawValue -> {
                    context.getString(R.string.alarm_repeat_daily)
                }
                REPEAT_TYPE.WEEKLY.rawValue -> {
                    context.getString(R.string.alarm_repeat_weekly)
                }
                REPEAT_TYPE.MONTHLY.rawValue -> {
                    context.getString(R.string.alarm_repeat_monthly)
                }
                else -> {
                    // 0: 何もないのと過去の曜日指定分はここへ
                    // その他
                    context.getString(R.string.alarm_repeat_non)
                }
            }
        }

        /**
         * This is the inverse of epocTimeMill2EpocTimeSec. Values above 10^12 are already
         * milliseconds and pass through, while smaller values are multiplied by 1000, so
         * 1700000000 becomes 1700000000000.
         */
        fun epocTimeSec2EpocTimeMill(epocTime: Long): Long{
            if (epocTime > 1000000000000L) {
                // 入力されたのがミリ秒
                return epocTime
            }
            return epocTime * 1000L
        }

        fun getEnglishMonth(month: Int): String{


            // The month is one-based (1 gives "Jan"). Any value outside 1 to 12 takes the else
            // branch.
            return when(month){
                1 -> "Jan"
                2 -> "Feb"
                3 -> "Mar"
                4 -> "Apr"
                5 -> "May"
                6 -> "Jun"
                7 -> "Jul"
                8 -> "Aug"
                9 -> "Sep"
                10 -> "Oct"
                11 -> "Nov"
                12 -> "Dec"
                else ->
                    ""
            }
        }

    }
}
