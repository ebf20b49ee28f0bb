/*
 * Maps one log row from a column map into a flat record; createDAOs returns one object per row and
 * keeps the query order.
 */
package jp.velrilio.quickmemo.data

class HusenLogDAO (result : Map<String, Any?>) {

    var serial	     : Int  = 0
    var text	     : String  = ""
    var bg_no	     : Int  = 0
    var text_color	 : Int  = 0
    var text_size	 : Int  = 0
    var create_time	 : Long  = 0
    var bg_type	     : String  = ""
    var bg_name	     : String  = ""
    var width	     : Int  = 0
    var log_name	 : String  = ""


    /**
     * Each default is replaced here, so absent or null columns become -1 or an empty string, and
     * non-numeric text in a number column throws NumberFormatException.
     */
    init{
        serial	 = toInt(result         , "serial"    )
        text	 = toString(result      , "text"      )
        bg_no	 = toInt(result         , "bg_no"     )
        text_color	 = toInt(result     , "text_color")
        text_size	 = toInt(result     , "text_size" )
        // create_time stays a raw Long read with toLong, so a decimal string fails here, unlike
        // the Int columns, which toInt truncates.
        create_time	 = toLong(result     , "create_time" )
        bg_type	 = toString(result      , "bg_type"   )
        bg_name	 = toString(result      , "bg_name"   )
        width	 = toInt(result         , "width"     )
        log_name	 = toString(result   , "log_name"  )
    }

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>) : ArrayList<HusenLogDAO> {
            var daos : ArrayList<HusenLogDAO> = arrayListOf()
            for (result in results) {
                daos.add(HusenLogDAO(result))
            }
            return daos
        }
    }
}
