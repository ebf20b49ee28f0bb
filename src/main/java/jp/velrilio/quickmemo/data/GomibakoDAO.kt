/*
 * Builds a serializable trash-row record from one column map using the shared to* helpers;
 * createDAOs converts a list of query rows in order.
 */
package jp.velrilio.quickmemo.data

import java.io.Serializable
import java.util.Date

class GomibakoDAO (result : Map<String, Any?>) : Serializable {
    var page       : Int  = 0
    var serial     : Int  = 0
    var text       : String = ""
    var note_id    : Int  = 0
    var update_time: Date = Date()
    var nname      : String = ""
    var category_id: Int  = 0

    /**
     * Init overwrites every declared default, so a null or missing column gives -1 for numbers, an
     * empty string for text and the current time for update_time.
     */
    init{
        page	 = toInt(result       , "page"    )
        serial	 = toInt(result       , "serial"     )
        text	 = toString(result     , "text"     )
        note_id = toInt(result        , "note_id"    )
        update_time	 = toDate(result        , "update_time"    )
        nname	 = toString(result        , "nname"    )
        category_id	 = toInt(result        , "category_id"    )
    }

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>) : List<GomibakoDAO> {
            var daos : MutableList<GomibakoDAO> = arrayListOf()
            for (result in results) {
                daos.add(GomibakoDAO(result))
            }
            return daos
        }
    }
}
