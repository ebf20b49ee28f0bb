package jp.velrilio.quickmemo.data

/**
 * ノート一覧リストViewに表示するデータセット
 */
class NoteListDAO(
        val category : CategoryDAO
        ,var notes   : ArrayList<NoteDAO>
)
