/*
 * Holds one photo row read from a key-value result map, with each property filled by a converter
 * looked up by its column name; createDAOs turns a list of such rows into objects.
 */
package jp.velrilio.quickmemo.data

import java.util.Date

class UserPhotoDAO(result: Map<String,*>) {
    var photo_id = toInt(result, "photo_id")

    var note_id = toInt(result, "note_id")

    var a = toFloat(result, "a")
    var b = toFloat(result, "b")
    var c = toFloat(result, "c")
    var d = toFloat(result, "d")
    var dpTx = toFloat(result, "tx") // 画像ファイル原点 x
    var dpTy = toFloat(result, "ty") // 画像ファイル原点 y

    var dpX = toInt(result, "x") // 画面左上x
    var dpY = toInt(result, "y") // 画面左上y

    var depth = toInt(result, "depth")

    var asset_url = toString(result, "asset_url")

    var depth_update_time = toDate(result, "depth_update_time")
    var object_x = toInt(result, "object_x")
    var page = toInt(result, "page")

    companion object {
        // Builds one object per map in input order, so an empty list gives an empty list.
        fun createDAOs(results: List<Map<String, *>>): List<UserPhotoDAO> {
            val ret = mutableListOf<UserPhotoDAO>()
            for (result in results) {
                ret.add(UserPhotoDAO(result))
            }
            return ret
        }
    }
}
