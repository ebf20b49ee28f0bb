/*
 * Watches an EditText through a TextWatcher and keeps two stacks of edits. Each new edit is pushed
 * onto undoList and empties redoList. Undo moves the latest item to redoList and reverses it in
 * the text, and redo moves it back. beforeTextChanged saves the text about to be replaced, so that
 * onTextChanged can pair it with the new text.
 */
package jp.velrilio.quickmemo.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Undo/redo for an EditText. Every change made after construction is recorded as the text it
 * replaced and the text it put at one position; undo and redo put one of them back.
 */
class UndoRedoHelper(private val editText: EditText) {

    private class EditItem(val start: Int, val before: CharSequence, val after: CharSequence)

    private val undoList = ArrayList<EditItem>()
    private val redoList = ArrayList<EditItem>()

    /**
     * True while undo or redo changes the text, so that change is not recorded as a new edit.
     */
    private var isUndoOrRedo = false
    private var beforeChange: CharSequence = ""

    init {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (!isUndoOrRedo) {
                    // Copied with toString, because s is the live text and changes after this
                    // call.
                    beforeChange = s.subSequence(start, start + count).toString()
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!isUndoOrRedo) {
                    undoList.add(EditItem(start, beforeChange, s.subSequence(start, start + count).toString()))
                    // A new edit ends the redo history.
                    redoList.clear()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    fun getCanUndo(): Boolean {
        return undoList.size > 0
    }

    fun getCanRedo(): Boolean {
        return redoList.size > 0
    }

    fun undo() {
        // Call only when getCanUndo is true, because removeAt on an empty list throws.
        val item = undoList.removeAt(undoList.size - 1)
        // Puts the removed text back in place of the inserted text. For example, typing b after a
        // records (1, "", "b"). Undo replaces the range 1 to 2 with "", which leaves a.
        replace(item.start, item.after, item.before)
        redoList.add(item)
    }

    fun redo() {
        val item = redoList.removeAt(redoList.size - 1)
        replace(item.start, item.before, item.after)
        undoList.add(item)
    }

    private fun replace(start: Int, oldText: CharSequence, newText: CharSequence) {
        isUndoOrRedo = true
        // Replaces exactly oldText.length characters at start. This matches only while the text is
        // as the item left it, and taking items from the top of each stack keeps it so.
        editText.text.replace(start, start + oldText.length, newText)
        isUndoOrRedo = false
        // The cursor lands just after the restored text.
        editText.setSelection(start + newText.length)
    }
}
