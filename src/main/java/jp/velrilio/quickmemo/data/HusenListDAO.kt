/*
 * Reads one background-choice row and forces full opacity on colour entries; createDAOs builds the
 * list in row order.
 */
package jp.velrilio.quickmemo.data

class HusenListDAO (result : Map<String, Any?>) {
    var bg_type	     : String = ""
    var bg_no	     : Int  = 0
    var bg_name	     : String  = ""

    init{
        bg_type	 = toString(result       , "bg_type"    )

        // 色指定の場合はアルファ値を不透明にする
        bg_no	 = if(toString(result        , "bg_type"    ) == "color") {
                        (toLong(result        , "bg_no"    ) or 0xFF000000).toInt()
                    } else {
                        // The colour branch ORs a Long mask and then truncates to Int, so 255
                        // becomes 0xFF0000FF, which is -16776961 as an Int; other types keep bg_no
                        // as parsed.
                        toInt(result        , "bg_no"    )
                    }
        bg_name	 = toString(result        , "bg_name"    )
    }

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>) : ArrayList<HusenListDAO> {
            var daos : ArrayList<HusenListDAO> = arrayListOf()
            for (result in results) {
                daos.add(HusenListDAO(result))
            }
            return daos
        }
    }
}
