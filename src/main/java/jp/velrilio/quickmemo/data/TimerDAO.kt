/*
 * Turns a query row keyed by column name into a mutable timer record, converting each column with
 * shared helpers as the object is built; createDAOs does this for every row and keeps their order.
 */
package jp.velrilio.quickmemo.data

import java.util.Date

class TimerDAO (result : Map<String, Any?>) {

    var text: String = toString(result, "text")
    var timer_id: Int = toInt(result, "timer_id")
    var serial: Int = toInt(result, "serial")
    var alert_time: Date = toDate(result, "alert_time")
    var repeat_type: Int = toInt(result, "repeat_type")
    var alarm_name: String = toString(result, "alarm_name")

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>): List<TimerDAO> {
            val result: MutableList<TimerDAO> = mutableListOf()
            for (r in results) {
                result.add(TimerDAO(r))
            }
            return result
        }
    }
}
