/*
 * Callback that reports a chosen note ID and an optional page.
 */
package jp.velrilio.quickmemo.view.note

/**
 * ノートが選択されたときのリスナー
 */
interface NoteSelectListener {
    fun onSelectedNote(noteID: Int, page: Int? = null)
}
