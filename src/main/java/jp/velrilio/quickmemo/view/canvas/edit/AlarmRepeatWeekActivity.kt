/*
 * Lets the user pick which weekdays an alarm repeats on and returns the choice as a single
 * integer. repeatType starts at the DAY_OF_THE_WEEK base value. Each day toggled in the
 * WeekAdapter list adds or subtracts that day's rawValue, and the set button sends the total back
 * to the caller.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.app.Activity
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config.DayOfTheWeek
import jp.velrilio.quickmemo.data.Config.IntentKey
import jp.velrilio.quickmemo.data.Config.REPEAT_TYPE

import kotlinx.android.synthetic.main.activity_alarm_repeat_week.*

import org.jetbrains.anko.alert

class AlarmRepeatWeekActivity : AppCompatActivity(), WeekAdapter.dayOfTheWeekCheckedChangeListener {

    var repeatType = REPEAT_TYPE.DAY_OF_THE_WEEK.rawValue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_repeat_week)

        // A missing extra reads as 0, so the incoming value replaces the base only when it is
        // larger than the base.
        if (repeatType < intent.getIntExtra(IntentKey.REPEAT_TYPE.name, 0)) {
            repeatType = intent.getIntExtra(IntentKey.REPEAT_TYPE.name, 0)
        }

        setBtn.setOnClickListener {

            // A total still equal to the base value means no day is checked, so the user gets an
            // alert and the activity stays open.
            if (repeatType == REPEAT_TYPE.DAY_OF_THE_WEEK.rawValue) {
                alert(getString(R.string.alert_nochosen_week)) {

                    // キャンセル不可にする
                    isCancelable = false
                    positiveButton(android.R.string.ok) {}

                }.show()

            } else {
                // Reuses the launching intent to carry the total back under the REPEAT_TYPE key.
                val data = intent
                data.putExtra(IntentKey.REPEAT_TYPE.name, repeatType)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }

        // The adapter gets the starting total and reports each toggle back to onCheckedChanged.
        val adapter = WeekAdapter(this, repeatType, this)
        weekList.adapter = adapter
    }

    override fun onCheckedChanged(dayOfTheWeek: DayOfTheWeek, isChecked: Boolean) {
        val weekFlgArray = listOf(
            DayOfTheWeek.Sunday.rawValue,
            DayOfTheWeek.Monday.rawValue,
            DayOfTheWeek.Tuesday.rawValue,
            DayOfTheWeek.Wednesday.rawValue,
            DayOfTheWeek.Thursday.rawValue,
            DayOfTheWeek.Friday.rawValue,
            DayOfTheWeek.Saturday.rawValue
        )

        // A check adds the day's rawValue and an uncheck subtracts it.
        if (isChecked) {
            repeatType += dayOfTheWeek.rawValue
        } else {
            repeatType -= dayOfTheWeek.rawValue
        }
    }
}
