/*
 * Reads one status row from a column map into plain fields; null columns give -1 for version and
 * empty strings for the text fields.
 */
package jp.velrilio.quickmemo.data

class MstDbStatusDAO (result : Map<String, Any?>) {
    var version : Int  = 0
    var password : String = ""
    var uuid : String = ""
    var nickname : String = ""

    init{
        version = toInt(           result        , "version"    )
        password = toString(       result        , "password"    )
        uuid = toString(       result        , "uuid"    )
        nickname = toString(       result        , "nickname"    )
    }
}
