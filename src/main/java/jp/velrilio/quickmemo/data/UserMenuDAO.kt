package jp.velrilio.quickmemo.data

import java.util.Locale

class UserMenuDAO(result: Map<String,*>) {
    var menu_index = toInt(result, "menu_index") // メニュー行インデクス番号
    var name = toString(result, "name") // メニュー表示名
    var status = toInt(result, "status") // ステータス

    companion object {
        // Builds one DAO per row, keeping row order; an empty list gives an empty list.
        fun createDAOs(results: List<Map<String, *>>): List<UserMenuDAO> {
            val ret = mutableListOf<UserMenuDAO>()
            for (result in results) {
                ret.add(UserMenuDAO(result))
            }
            return ret
        }
    }

    // メニュー表示画像ファイル名
    val imageName: String get() {
        // Lowercased without the device locale, so Turkish "I" still gives "i" and the image is found.
        return name.lowercase(Locale.ROOT)
    }
}
