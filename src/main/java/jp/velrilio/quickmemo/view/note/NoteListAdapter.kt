/*
 * Feeds an expandable list in which each group is a NoteListDAO category and its children are that
 * category's notes, read by index straight from noteListInfo on every call. Group rows show the
 * category name and how many notes it holds. Note rows show the name, count and a favorite toggle,
 * and they are highlighted when their id matches PropertyDirector's noteId. Tapping the toggle
 * updates both the in-memory note and the database through SQLiteManager.
 */
package jp.velrilio.quickmemo.view.note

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
import jp.velrilio.quickmemo.data.SQLiteManager
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class NoteListAdapter(val context: Context, var noteListInfo: ArrayList<NoteListDAO>) : BaseExpandableListAdapter(){

    val layoutInflater =  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getGroupCount(): Int {
        return noteListInfo.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return noteListInfo[groupPosition].notes.size
    }

    override fun getGroup(groupPosition: Int): NoteListDAO{
        return noteListInfo[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): NoteDAO{
        return noteListInfo[groupPosition].notes[childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Every group and child id is 0, and hasStableIds returning false tells the list not to
        // use ids to track rows.
        return 0
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {

        var row: View
        // A recycled row is reused as it is, so both texts below are rewritten on every call to
        // replace the values of the row's previous group.
        row = convertView ?: layoutInflater.inflate(R.layout.category_layout, parent, false)

        val categoryTxt = row.findViewById<TextView>(R.id.categoryName)
        categoryTxt.text = noteListInfo[groupPosition].category.name

        val notesCntTxt = row.findViewById<TextView>(R.id.husenNum)
        notesCntTxt.text = noteListInfo[groupPosition].notes.size.toString()

        return row
    }

    override fun getChildView(groupPosition: Int,
                              childPosition: Int,
                              isLastChild: Boolean,
                              convertView: View?,
                              parent: ViewGroup?): View {

        var row: View
        row = convertView ?: layoutInflater.inflate(R.layout.notelist_layout, parent, false)

        // お気に入りボタン
        val favoriteBtn = row.findViewById<ImageButton>(R.id.favoriteBtn)
        // The listener is replaced on every bind and captures the current positions, so a recycled
        // button always toggles the note its row now shows.
        favoriteBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // 表示を変える
                favoriteBtn.isSelected = !favoriteBtn.isSelected
                // DB更新
                var favoriteVal = if(favoriteBtn.isSelected) 1 else 0
                noteListInfo[groupPosition].notes[childPosition].favorite = favoriteVal // データは人力も更新
                SQLiteManager(context).updateFavorite(favoriteVal, noteListInfo[groupPosition].notes[childPosition].note_id)

            }
        })
        // The selection state is set from the data on each bind, so a recycled button does not
        // keep the state of another note.
        favoriteBtn.isSelected = noteListInfo[groupPosition].notes[childPosition].favorite == 1

        // ノート名
        val noteNameTxt = row.findViewById<TextView>(R.id.noteName)
        noteNameTxt.text = noteListInfo[groupPosition].notes[childPosition].nname

        val rowLayout = row.findViewById<LinearLayout>(R.id.noteListRowLayout)

        // ノート枚数
        val husenCntTxt = row.findViewById<TextView>(R.id.husenNum)
        husenCntTxt.text = noteListInfo[groupPosition].notes[childPosition].count.toString()

        // 選択中のノートは背景色と文字色を変更する
        if (noteListInfo[groupPosition].notes[childPosition].note_id == PropertyDirector.getInstance(context).noteId){
            rowLayout.backgroundColor = Color.argb(0xFF, 0xAA, 0xAA, 0xAA)
            noteNameTxt.textColor = Color.WHITE
            husenCntTxt.textColor = Color.WHITE
        }else{
            rowLayout.backgroundColor = Color.WHITE
            noteNameTxt.textColor = ContextCompat.getColor(context, R.color.BASE_COLOR)
            husenCntTxt.textColor = ContextCompat.getColor(context, R.color.BASE_COLOR)
        }

        return row
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Every note row is selectable, so child clicks reach the list's click listener.
        return true
    }

}
