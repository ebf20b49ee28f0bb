package jp.velrilio.quickmemo.view.note

import jp.velrilio.quickmemo.data.CategoryDAO
import jp.velrilio.quickmemo.data.NoteDAO

/**
 * リストに選択したときのデータクラス
 */
data class RowInfo (var name: String, val id: Int, val isNote: Boolean, val noteDAO: NoteDAO?, val categoryDAO: CategoryDAO?)
