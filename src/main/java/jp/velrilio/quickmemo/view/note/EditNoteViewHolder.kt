/*
 * Looks up the child views of an edit-list row once, when the holder is created, so the adapter
 * can style them on each binding without searching again. The nested ItemClickListener is how the
 * owning screen hears about row releases, with the position and a vertical offset, and about add
 * requests, with the position.
 */
package jp.velrilio.quickmemo.view.note

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.velrilio.quickmemo.R

class EditNoteViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * findViewById runs once per holder, and each lookup fails at construction if the inflated
     * layout lacks that id.
     */
    val editnotelistLayout: FrameLayout = view.findViewById(R.id.editnotelistLayout)
    val foregroundView: LinearLayout = view.findViewById(R.id.foregroundView)
    val editNoteName: TextView = view.findViewById(R.id.editNoteName)
    val rightSideBtn: ImageButton = view.findViewById(R.id.rightSideBtn)
    val garbageImage: ImageView = view.findViewById(R.id.garbageImage)
    val addcategoryIcon: ImageView = view.findViewById(R.id.addcategory_icon)

    interface ItemClickListener {
        // posY is a window-based vertical coordinate that the adapter has already reduced by a
        // fixed offset.
        fun onItemClick(viewHolder: EditNoteViewHolder, position: Int, posY: Float)
        fun addNote(position: Int)
    }

}
