/*
 * Turns one note row map into a mutable record, converting each column through shared helpers as
 * the object is built; createDAOs does this for every row and keeps their order.
 */
package jp.velrilio.quickmemo.data

import java.util.Date

import jp.velrilio.quickmemo.util.DateUtil

class UserHusenDAO (result : Map<String, Any?>) {

    var serial: Int = toInt(result, "serial")
    var note_id: Int = toInt(result, "note_id")
    var text: String = toString(result, "text")
    var bg_type: String = toString(result, "bg_type")
    /**
     * For a "color" background, bg_no is a color value forced to an opaque top byte: 0x336699
     * becomes 0xFF336699, which is -13408615 as an Int. Other background types keep the raw
     * integer.
     */
    var bg_no: Int = with (bg_type == "color") {
        when (this) {
            true -> toLong(result, "bg_no").or(0xFF000000).toInt()
            false -> toInt(result, "bg_no")
        }
    }
    /**
     * The text color always gets the same 0xFF top byte, whatever bg_type holds.
     */
    var text_color: Int = toLong(result, "text_color").or(0xFF000000).toInt()
    var text_size: Int = toInt(result, "text_size")
    var dpX: Int = toInt(result, "x")
    var dpY: Int = toInt(result, "y")
    var dpWidth: Int = toInt(result, "width")
    var page: Int = toInt(result, "page")
    var depth: Int = toInt(result, "depth")
    var depth_update_time: Date = toDate(result, "depth_update_time")
    var create_time: Date = toDate(result, "create_time")
    var update_time: Date = toDate(result, "update_time")
    /**
     * Unlike the other time fields, this one stays a Long and is passed through DateUtil's
     * conversion.
     */
    var alert_time: Long = DateUtil.epocTimeMill2EpocTimeSec(toLong(result, "alert_time"))
    var repeat_type: Int = toInt(result, "repeat_type")
    var alarm_name: String = toString(result, "alarm_name")
    var deleted: Int = toInt(result, "deleted")
    var checked: Boolean = toBoolean(result, "checked")
    var bg_name: String = toString(result, "bg_name")

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>): List<UserHusenDAO> {
            val result: MutableList<UserHusenDAO> = mutableListOf()
            for (r in results) {
                result.add(UserHusenDAO(r))
            }
            return result
        }
    }
}
