/*
 * Maps a row holding user_id and create_time into a record; createDAOs converts a whole result
 * list, keeps its order, and returns it as a concrete ArrayList copy.
 */
package jp.velrilio.quickmemo.data

import java.util.Date

class UserFollowDAO (result : Map<String, Any?>) {
    var user_id: Int = toInt(result, "user_id")
    var create_time: Date = toDate(result, "create_time")

    companion object {
        fun createDAOs(results: List<Map<String, Any?>>): ArrayList<UserFollowDAO> {
            val result: MutableList<UserFollowDAO> = mutableListOf()
            for (r in results) {
                result.add(UserFollowDAO(r))
            }
            return ArrayList<UserFollowDAO>(result)
        }
    }

}
