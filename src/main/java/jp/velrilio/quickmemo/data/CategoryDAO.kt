/*
 * Wraps one result row, given as a column-name-to-value map, in typed fields. createDAOs converts
 * a list of rows in the same order, and an empty list gives an empty list.
 */
package jp.velrilio.quickmemo.data

class CategoryDAO (result : Map<String, Any?>) {
    var category_id : Int
    var name : String
    var sort : Int
    var deleted : Int
    var secret : Int
    init {
        category_id = toInt(result, "category_id")
        name = toString(result, "name")
        sort = toInt(result, "sort")
        deleted = toInt(result, "deleted")
        secret = toInt(result, "secret")
    }
    companion object {
        fun createDAOs(results : List<Map<String, Any?>>) : List<CategoryDAO> {
            var ret = ArrayList<CategoryDAO>()
            for (r in results){
                ret.add(CategoryDAO(r))
            }
            return ret
        }
    }

}
