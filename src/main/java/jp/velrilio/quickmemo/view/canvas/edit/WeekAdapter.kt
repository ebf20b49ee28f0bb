/*
 * Lists the seven days, Sunday first, each with a switch, and keeps the chosen repeat days as bits
 * in repeatType. getView sets each switch from its day's bit, matching the row position against
 * the day's ordinal. It then attaches a listener that reports the change to itemCheckedListener
 * and sets or clears that day's bit in repeatType. Each bind detaches the old listener before
 * restoring the switch, so recycled rows carry the listener for their current position.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config

class WeekAdapter(
    val context: Context,
    var repeatType: Int,
    val itemCheckedListener: dayOfTheWeekCheckedChangeListener
) : BaseAdapter() {

    val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * String resource ids; getView pairs rows with days by position, so this order must match the
     * position-to-day mapping in the switch listener.
     */
    var itemList = listOf<Int>(
        R.string.alarm_sunday,
        R.string.alarm_monday,
        R.string.alarm_tuesday,
        R.string.alarm_wednesday,
        R.string.alarm_thursday,
        R.string.alarm_friday,
        R.string.alarm_saturday
    )

    /**
     * Returns the string resource id, not the day text.
     */
    override fun getItem(position: Int): Int {
        return itemList.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0; rows are told apart only by position.
        return 0
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View =
            convertView ?: layoutInflater.inflate(R.layout.alarm_dayoftheweek_layout, parent, false)

        view.findViewById<TextView>(R.id.theDayOfTheWeekText).also {
            it.text = context.getString(itemList.get(position))
        }

        view.findViewById<Switch>(R.id.weekSwitch).also {
            // Detach the listener so restoring the checked state does not fire it.
            it.setOnCheckedChangeListener(null)

            if (position == Config.DayOfTheWeek.Sunday.ordinal) {
                // A switch is on when its day's bit is set in repeatType; for example with only
                // the Sunday bit set, row 0 is on and rows 1 to 6 are off.
                it.setChecked((repeatType and (Config.DayOfTheWeek.Sunday.rawValue)) > 0)
            } else if (position == Config.DayOfTheWeek.Monday.ordinal) {
                it.setChecked((repeatType and (Config.DayOfTheWeek.Monday.rawValue)) > 0)
            } else if (position == Config.DayOfTheWeek.Tuesday.ordinal) {
                it.setChecked((repeatType and (Config.DayOfTheWeek.Tuesday.rawValue)) > 0)
            } else if (position == Config.DayOfTheWeek.Wednesday.ordinal) {
                it.setChecked((repeatType and (Config.DayOfTheWeek.Wednesday.rawValue)) > 0)
            } else if (position == Config.DayOfTheWeek.Thursday.ordinal) {
                it.setChecked((repeatType and (Config.DayOfTheWeek.Thursday.rawValue)) > 0)
            } else if (position == Config.DayOfTheWeek.Friday.ordinal) {
                it.setChecked((repeatType and (Config.DayOfTheWeek.Friday.rawValue)) > 0)
            } else if (position == Config.DayOfTheWeek.Saturday.ordinal) {
                it.setChecked((repeatType and (Config.DayOfTheWeek.Saturday.rawValue)) > 0)
            }

            it.setOnCheckedChangeListener { buttonView, isChecked ->
                val theDayOfTheWeek: Config.DayOfTheWeek = when (position) {
                    0 -> Config.DayOfTheWeek.Sunday
                    1 -> Config.DayOfTheWeek.Monday
                    2 -> Config.DayOfTheWeek.Tuesday
                    3 -> Config.DayOfTheWeek.Wednesday
                    4 -> Config.DayOfTheWeek.Thursday
                    5 -> Config.DayOfTheWeek.Friday
                    6 -> Config.DayOfTheWeek.Saturday
                    else -> Config.DayOfTheWeek.Sunday
                }

                // The listener is told before repeatType changes, so reading repeatType inside it
                // still gives the old mask.
                itemCheckedListener.onCheckedChanged(theDayOfTheWeek, isChecked)

                if (isChecked) {
                    // Adding and subtracting act as setting and clearing the bit because the
                    // switch was set from that same bit, so the bit is absent when turning on and
                    // present when turning off.
                    repeatType += theDayOfTheWeek.rawValue
                } else {
                    repeatType -= theDayOfTheWeek.rawValue
                }
            }

        }

        return view

    }

    interface dayOfTheWeekCheckedChangeListener {
        fun onCheckedChanged(theDayOfTheWeek: Config.DayOfTheWeek, isChecked: Boolean)
    }

}
