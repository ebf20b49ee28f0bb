/*
 * Turns one note row from a column map into a flat record; createDAOs builds one object per row
 * and preserves the query order.
 */
package jp.velrilio.quickmemo.data

class NoteDAO (result : Map<String, Any?>) {
    var secret     : Int    = 0
    var csecret    : Int    = 0
    var favorite   : Int    = 0
    var nname      : String = ""
    var cname      : String = ""
    var note_id    : Int    = 0
    var category_id: Int    = 0
    var count      : Int    = 0
    var badge_count: Int    = 0
    var bg_no      : Int    = 0
    var bg_type    : String = ""
    var bg_fix     : Int    = 0
    var name       : String = ""
    var last_page  : Int    = 0
    var sort       : Int    = 0

    /**
     * Flag-like columns such as secret and favorite are read with toInt, not toBoolean, so they
     * stay numbers, and a null column yields -1 rather than 0.
     */
    init{
        secret = toInt(result        , "secret"    )
        csecret = toInt(result        , "csecret"    )
        favorite = toInt(result        , "favorite"    )
        nname = toString(result        , "nname"    )
        cname = toString(result        , "cname"    )
        note_id = toInt(result        , "note_id"    )
        category_id = toInt(result        , "category_id"    )
        // Numeric columns are parsed through Float first, so a value like "3.0" or 3.7 becomes 3,
        // while non-numeric text throws.
        count = toInt(result        , "count"    )
        badge_count = toInt(result        , "badge_count"    )
        bg_no = toInt(result        , "bg_no"    )
        bg_type = toString(result        , "bg_type"    )
        bg_fix = toInt(result        , "bg_fix"    )
        name = toString(result        , "name"    )
        last_page = toInt(result        , "last_page"    )
        sort = toInt(result        , "sort"    )
    }

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>) : List<NoteDAO> {
            // The result is a mutable ArrayList exposed through the read-only List type.
            var daos : MutableList<NoteDAO> = arrayListOf()
            for (result in results) {
                daos.add(NoteDAO(result))
            }
            return daos
        }
    }
}
