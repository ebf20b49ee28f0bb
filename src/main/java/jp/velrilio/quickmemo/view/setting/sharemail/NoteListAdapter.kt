/*
 * Adapts a list of categories, each holding its notes, to an ExpandableListView: each NoteListDAO
 * is one group and its notes are the children. Group rows show the category name and note count.
 * Child rows show a note's name and count, and are highlighted when the note matches the note id
 * held by PropertyDirector. Rows are recycled through the convert view, so each call rewrites
 * every field it sets.
 */
package jp.velrilio.quickmemo.view.setting.sharemail

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.NoteDAO
import jp.velrilio.quickmemo.data.NoteListDAO
import jp.velrilio.quickmemo.data.PropertyDirector

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class NoteListAdapter(val context: Context, val noteListInfo: List<NoteListDAO>): BaseExpandableListAdapter() {

    /**
     * Shared by both view methods so that a row is inflated only when no recycled view is passed
     * in.
     */
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // groupPositionのグループにいくつの子があるかを返す．
    override fun getChildrenCount(groupPosition: Int): Int {
        return noteListInfo[groupPosition].notes.size
    }

    /**
     * Every child gets id 0; ids go unused because hasStableIds returns false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun getChild(groupPosition: Int, childPosition: Int): NoteDAO {
        return noteListInfo[groupPosition].notes[childPosition]
    }

    override fun getGroup(groupPosition: Int): NoteListDAO {
        return noteListInfo[groupPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return 0
    }

    override fun getGroupCount(): Int {
        return noteListInfo.size
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, _convertView: View?, parent: ViewGroup?): View {

        // A recycled group row is reused as is. A new one is inflated without attaching it, since
        // the list attaches it itself.
        val convertView: View = _convertView
                ?: layoutInflater.inflate(R.layout.category_layout, parent, false)

        // 各要素を設定する．
        convertView.findViewById<TextView>(R.id.categoryName).let{ it.text = noteListInfo[groupPosition].category.name }
        // The count is the size of the note list held by the group, so a category with no notes
        // shows 0.
        convertView.findViewById<TextView>(R.id.husenNum).text = noteListInfo[groupPosition].notes.size.toString()

        return convertView
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, _convertView: View?, parent: ViewGroup?): View {

        val convertView: View = _convertView
                ?: layoutInflater.inflate(R.layout.notelist_layout, parent, false)

        // 各要素を設定する．
        val tv = convertView.findViewById<TextView>(R.id.noteName)
        val noteListRowLayout = convertView.findViewById<LinearLayout>(R.id.noteListRowLayout)
        tv.text = noteListInfo[groupPosition].notes[childPosition].nname
        val countTV = convertView.findViewById<TextView>(R.id.husenNum)
        countTV.text = noteListInfo[groupPosition].notes[childPosition].count.toString()
        // The shared row layout carries a favourite button that this list hides; INVISIBLE keeps
        // its space, so the rows line up.
        convertView.findViewById<ImageButton>(R.id.favoriteBtn).visibility = View.INVISIBLE

        // 現在表示中でない場合はbackgroundを白く
        if(noteListInfo[groupPosition].notes[childPosition].note_id == PropertyDirector.getInstance(context).noteId){
            // Both branches set the background and both text colours, so a recycled row never
            // keeps the highlight of the note it showed before.
            noteListRowLayout.backgroundColor = Color.argb(0xff, 0xaa, 0xaa, 0xaa)
            tv.textColor = Color.WHITE
            countTV.textColor = Color.WHITE
        }
        else {
            noteListRowLayout.backgroundColor = Color.WHITE
            tv.textColor = ContextCompat.getColor(context, R.color.BASE_COLOR)
            countTV.textColor = ContextCompat.getColor(context, R.color.BASE_COLOR)
        }

        return convertView
    }

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true
}
