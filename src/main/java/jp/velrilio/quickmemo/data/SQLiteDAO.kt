/*
 * Converts raw values from a row map into typed values, using fixed fallbacks for missing or null
 * keys.
 */
package jp.velrilio.quickmemo.data

import java.util.Date
import jp.velrilio.quickmemo.util.DateUtil

fun toLong(result : Map<String, Any?>, key: String) : Long {
    if (result[key] == null) return -1
    return result[key].toString().toLong()
}

fun toInt(result : Map<String, Any?>, key: String) : Int {
    if (result[key] == null) return -1
    // Parsing through Float lets "7.9" become 7 instead of throwing.
    return result[key].toString().toFloat().toInt()
}

fun toFloat(result : Map<String, Any?>, key: String) : Float {
    if (result[key] == null) return -1F
    return result[key].toString().toFloat()
}

fun toString(result : Map<String, Any?>, key: String) : String {
    if (result[key] == null) return ""
    return result[key].toString()
}

fun toDate(result : Map<String, Any?>, key: String) : java.util.Date {
    // Null and "0" both yield the current time; any other value must parse as Long before the
    // DateUtil conversion.
    if (result[key] == null || result[key].toString() == "0")  {
        return Date()
    } else {
        return Date(DateUtil.epocTimeSec2EpocTimeMill(result[key].toString().toLong()))
    }
}

fun toBoolean(result : Map<String, Any?>, key: String) : Boolean {
    if (result[key] == null) return false
    // Only "1" and "0" are treated as numeric cases; other text is true only for "true", ignoring
    // case.
    return if (result[key].toString() == "0" || result[key].toString() == "1") {
        result[key].toString() == "1"
    } else {
        result[key].toString().toBoolean()
    }
}
