/*
 * Maps an image-note row into a record and derives its background descriptor from the local path;
 * createDAOs converts a list of rows and keeps their order.
 */
package jp.velrilio.quickmemo.data

import java.util.Date

import jp.velrilio.quickmemo.view.canvas.HusenBgData

class UserImgHusenDAO (result: Map<String, Any?>) {
    var path: String = toString(result, "path")
    var server_path: String = toString(result, "server_path")
    var uploaded: Boolean = toBoolean(result, "uploaded")
    var create_time: Date = toDate(result, "create_time")
    var server_id: Int = toInt(result, "server_id")
    var added_path: String = toString(result, "added_path")
    /**
     * Built once from path during construction, so it depends on path being declared above it and
     * does not follow later changes to path.
     */
    var husenBgData: HusenBgData = HusenBgData("user", 0, path)

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>): List<UserImgHusenDAO> {
            val result: MutableList<UserImgHusenDAO> = mutableListOf()
            for (r in results) {
                result.add(UserImgHusenDAO(r))
            }
            return result
        }
    }
}
