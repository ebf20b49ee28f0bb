/*
 * Lets the user reorder, rename, add and delete notes and categories in one list that switches
 * between a note segment and a category segment. The nested category-to-notes structure in
 * noteListInfo is flattened into RowInfo rows for the adapter. It is rebuilt from the adapter's
 * rows whenever the segment changes or the user saves. An ItemTouchHelper callback handles up/down
 * drags, which write new sort values to SQLite at once, and left swipes, which ask for
 * confirmation in an alert before deleting. Taps open an EditNoteCellFragment whose rename comes
 * back through onChangeName, and saving replaces this fragment with a NoteFragment built from the
 * rebuilt noteListInfo.
 */
package jp.velrilio.quickmemo.view.note

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.CategoryDAO
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.NoteDAO
import jp.velrilio.quickmemo.data.NoteListDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil

import org.jetbrains.anko.alert

class EditNoteFragment : Fragment(), EditNoteViewHolder.ItemClickListener, NoteSegmentedView.NoteSegmentSelectedListener, EditNoteCellFragment.ChangeNameListener {

    /**
     * Set only through newInstance and passed on unchanged to the NoteFragment created when
     * saving.
     */
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var adapter: EditNoteListAdapter

    /**
     * Picks the activity title in onActivityCreated; when it is Key, every note or category
     * created here is made secret.
     */
    lateinit var noteType: Config.NoteType

    lateinit var editNoteList: RecyclerView

    lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * One entry per category with its notes, in display order; saveRowInfoAsNoteListInfo assigns a
     * new list to it rather than editing the old one.
     */
    lateinit var noteListInfo: ArrayList<NoteListDAO>
    /**
     * Flat rows: in the note segment each category row is followed by its notes; in the category
     * segment an add-category row comes first, then one row per category.
     */
    var noteRowInfo: ArrayList<RowInfo> = arrayListOf()

    /**
     * Holds the text of a segment string resource, and every branch compares it with getString
     * results, so it must be set before the other methods run.
     */
    lateinit var selectedSegment: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)

        // This runs after onCreateView has built the adapter, and it reads noteListInfo and
        // noteType, which only newInstance sets.
        selectedSegment = context!!.getString(R.string.editSegmentNote)
        // Flattens groups into rows, e.g. groups A{n1, n2} and B{} give rows A, n1, n2, B;
        // category rows carry the CategoryDAO, note rows the NoteDAO.
        for(note in noteListInfo){
            noteRowInfo.add(RowInfo(note.category.name, note.category.category_id, false, null, note.category))
            for(noteRow in note.notes){
                noteRowInfo.add(RowInfo(noteRow.nname, noteRow.note_id, true, noteRow, null))
            }
        }
        when(noteType){
            Config.NoteType.Note -> activity!!.setTitle(R.string.editSegmentNoteNoe)
            Config.NoteType.Favorite -> activity!!.setTitle(R.string.editSegmentNoteFavorite)
            Config.NoteType.Key -> activity!!.setTitle(R.string.editSegmentNoteKey)
        }
    }

    // #####################################  Public  #####################################

    fun insertRow(position: Int, secret: Boolean=false){
        // In the note segment the row at position must be a category, because its id becomes the
        // new note's category; the new row goes right under it at position+1, so it shows first in
        // that group.
        if(selectedSegment == context!!.getString(R.string.editSegmentNote)){
            val categoryId = adapter.itemList[position].id
            val newName = context!!.getString(R.string.newnote)
            val noteId = SQLiteManager(context!!).addNote(categoryId, newName, secret)
            // A returned id of -1 ends the call with no row added and no notify sent.
            if(noteId == -1){
                return
            }
            val noteDAO = NoteDAO(mapOf("nname" to newName,
                    "note_id" to noteId,
                    "count" to 0))
            val row = RowInfo(newName, noteId, true, noteDAO, null)
            adapter.itemList.add(position+1, row)
        }else {
            val categoryName = context!!.getString(R.string.newcategory)
            val categoryId = SQLiteManager(context!!).addCategory(categoryName, secret)
            if(categoryId == -1){
                return
            }
            val categoryDAO = CategoryDAO(mapOf("name" to categoryName,
                    "category_id" to categoryId))
            val row = RowInfo(categoryName, categoryId, false, null, categoryDAO)
            adapter.itemList.add(position+1, row)
        }
        // One notify covers both branches, since each inserts at position+1.
        adapter.notifyItemInserted(position+1)
    }

    /**
     * Reads the adapter's rows in the shape of the segment still selected, so a caller must run it
     * before changing selectedSegment.
     */
    fun saveRowInfoAsNoteListInfo(){
        if(selectedSegment == context!!.getString(R.string.editSegmentNote)){
            // -------   行を分類・メモにして、構造を再作成（Change the row to category / memo and re-create structure）  ----------
            noteListInfo = arrayListOf()
            // Each category row opens a new group and each note row joins the latest group, so the
            // first row must be a category. Example: rows A, n1, B, n2, n3 give A{n1}, B{n2, n3},
            // so a note dragged under B ends up in B's list.
            for(row in adapter.itemList){
                if(row.isNote){
                    noteListInfo[noteListInfo.size - 1].notes.add(row.noteDAO!!)
                }else{
                    noteListInfo.add(NoteListDAO(row.categoryDAO!!, arrayListOf()))
                }
            }
        }else if(selectedSegment == context!!.getString(R.string.editSegmentCategory)){
            val oldNoteListInfo = noteListInfo
            noteListInfo = arrayListOf()
            // Starts at 1 to skip the add-category row. A category found in the old list by
            // category_id is reused with its notes, while one created in this segment gets an
            // empty list. Example: old A{n1}, B{n2} with rows add, B, C give B{n2}, C{}, and a
            // deleted A drops out.
            for(index in 1..adapter.itemList.size-1){
                // 既存オブジェクトがあれば付け替え
                var isExistingObject = false
                for(noteListInfoObject in oldNoteListInfo){
                    if(adapter.itemList[index].id == noteListInfoObject.category.category_id){
                        noteListInfo.add(noteListInfoObject)
                        isExistingObject = true
                        break
                    }
                }
                // 既存オブジェクトがなければ新規作成
                if(!isExistingObject){
                    val categoryDAO =  adapter.itemList[index].categoryDAO!!
                    val notes = arrayListOf<NoteDAO>()
                    val noteListDAO = NoteListDAO(categoryDAO, notes)
                    noteListInfo.add(noteListDAO)
                }

            }
        }
    }

    /**
     * Does the reverse of saveRowInfoAsNoteListInfo for the segment now selected; it assigns a new
     * list, so a caller must then build a new adapter, as onSelectedSegment does.
     */
    fun getNoteRowInfoFromNoteListInfo(){
        noteRowInfo = arrayListOf()
        if(selectedSegment == context!!.getString(R.string.editSegmentNote)){
            for(note in noteListInfo){
                noteRowInfo.add(RowInfo(note.category.name, note.category.category_id, false, null, note.category))
                for(noteRow in note.notes){
                    noteRowInfo.add(RowInfo(noteRow.nname, noteRow.note_id, true, noteRow, null))
                }
            }
        }else if(selectedSegment == context!!.getString(R.string.editSegmentCategory)){
            val newRowString = context!!.getString(R.string.addCategoryRow)
            // The add row has id -1 and no DAO. onItemClick treats a tap on position 0 as a tap on
            // it, and getMovementFlags and onMove keep it at the top.
            noteRowInfo.add(RowInfo(newRowString, -1, false, null, null))
            for(note in noteListInfo){
                noteRowInfo.add(RowInfo(note.category.name, note.category.category_id, false, null, note.category))
            }
        }
    }

    /**
     * Starts a drag through the helper built in onCreateView, so it only works after that view
     * exists.
     */
    fun startDragging(viewHolder: RecyclerView.ViewHolder){
        itemTouchHelper.startDrag(viewHolder)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_edit_note, container, false)

        editNoteList = rootView.findViewById(R.id.editNoteList)
        editNoteList.setHasFixedSize(false)

        val layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        editNoteList.layoutManager = layoutManager

        // ------- スワイプ・ドラッグ設定  ------------
        itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            // In the note segment only note rows get flags, so category headers stay fixed and
            // notes move between groups. In the category segment every category past the add row
            // can be dragged or swiped.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // ドラッグは上下、スワイプは左
                // Row 0 (the first category, or the add-category row) is neither dragged nor swiped.
                if(viewHolder.adapterPosition > 0 && (adapter.itemList[viewHolder.adapterPosition].isNote || selectedSegment == context!!.getString(R.string.editSegmentCategory))){
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or ItemTouchHelper.UP) or
                            makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT)
                }
                return 0
            }
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // At drag start the row animates from its current values to 1.01 scale and 0.8
                // alpha over 100 ms; clearView later undoes this.
                if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // drag 開始時の animation 効果付
                    val selectedView = viewHolder!!.itemView
                    val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", selectedView.scaleX, 1.01f);
                    val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", selectedView.scaleY, 1.01f);
                    val alphaHolder = PropertyValuesHolder.ofFloat("alpha", selectedView.alpha, 0.8f);
                    val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(selectedView, scaleXHolder, scaleYHolder, alphaHolder);
                    objectAnimator.duration = 100;
                    objectAnimator.start();
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                // drop 転換時の item 効果付
                super.clearView(recyclerView, viewHolder)
                // Animates back to scale 1.0 and alpha 1.0 over 50 ms, both after a drop and when
                // a swiped row is released.
                val selectedView = viewHolder.itemView
                val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", selectedView.scaleX, 1.0f);
                val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", selectedView.scaleY, 1.0f);
                val alphaHolder = PropertyValuesHolder.ofFloat("alpha", selectedView.alpha, 1.0f);
                val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(selectedView, scaleXHolder, scaleYHolder, alphaHolder);
                objectAnimator.duration = 50;
                objectAnimator.start();
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // Captured now because the OK handler runs later, inside the alert, and removes
                // the row at this index.
                val adapterPosition = viewHolder.adapterPosition
                val editNoteViewHolder = viewHolder as EditNoteViewHolder

                // Hides the trash icon that onChildDraw faded in during the swipe.
                editNoteViewHolder.garbageImage.alpha = 0f

                val editTarget = adapter.itemList[adapterPosition]



                if(selectedSegment != context!!.getString(R.string.editSegmentNote)){
                    // ---------  分類の削除  ---------
                    // A category cannot be deleted while it holds the current note. At least one
                    // non-secret and one secret category must also remain.
                    val categoryIdAssociatedWithCurrentMemo = SQLiteManager(context!!).categoryIdFromNoteId(
                            PropertyDirector.getInstance(context!!).noteId)
                    // In this segment the swiped row is always a category, since the add row at 0
                    // cannot be swiped, so its id is a category id.
                    val currentCategoryId = editTarget.id
                    val isSecretCategory = SQLiteManager(context!!).isSecretCategory(currentCategoryId)
                    if(categoryIdAssociatedWithCurrentMemo == currentCategoryId){
                        // 削除対象がcurrentMemoの属する分類の場合は削除不可
                        activity!!.alert(context!!.getString(R.string.prohibitDeleteCategoryAlertMsg)) {
                            setCancelable(false)
                            positiveButton(android.R.string.ok){
                                // On every blocked or cancelled path the swiped row is brought
                                // back: clearView resets the foreground view, and
                                // notifyDataSetChanged rebinds all rows.
                                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(editNoteViewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                        }.show()
                    }else if((!isSecretCategory && SQLiteManager(context!!).categoryNum == 1)
                            || (isSecretCategory && SQLiteManager(context!!).secretCategoryNum == 1)){
                        activity!!.alert(context!!.getString(R.string.prohibitDeleteCategoryAlertMsg2)) {
                            setCancelable(false)
                            positiveButton(android.R.string.ok){
                                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(editNoteViewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                        }.show()
                    }else{
                        activity!!.alert(context!!.getString(R.string.deleteCategoryAlertMsg)) {
                            setCancelable(false)
                            negativeButton(android.R.string.cancel){
                                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(editNoteViewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                            positiveButton(android.R.string.ok){
                                // Deletes from SQLite first, then drops the row at the position
                                // captured when the swipe ended.
                                SQLiteManager(context!!).deleteCategory(currentCategoryId)
                                adapter.itemList.removeAt(adapterPosition)
                                adapter.notifyItemRemoved(adapterPosition)
                            }
                        }.show()
                    }
                }else{
                    // ---------  メモの削除  ---------
                    val editTargetNoteDAO = SQLiteManager(context!!).getNoteWithNoteId(editTarget.id)
                    // 現在のメモは削除不可
                    if(PropertyDirector.getInstance(context!!).noteId == editTarget.id){
                        // This is the note the app has open now, compared by id with
                        // PropertyDirector.
                        activity!!.alert(context!!.getString(R.string.prohibitDeleteNoteAlertMsg)) {
                            setCancelable(false)
                            positiveButton(android.R.string.ok){
                                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(editNoteViewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                        }.show()
                    }else if((editTargetNoteDAO.secret == 0 && SQLiteManager(context!!).noteNum == 1)){
                        // This branch runs when the note is non-secret (secret == 0) and noteNum
                        // reports only one note left.
                        activity!!.alert(context!!.getString(R.string.prohibitDeleteNoteAlertMsg2)) {
                            setCancelable(false)
                            positiveButton(android.R.string.ok){
                                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(editNoteViewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                        }.show()
                    }else{
                        activity!!.alert(context!!.getString(R.string.deleteNoteAlertMsg)) {
                            setCancelable(false)
                            negativeButton(android.R.string.cancel){
                                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(editNoteViewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                            positiveButton(android.R.string.ok){
                                // Same order as the category delete: database first, then the list
                                // row and its notify.
                                SQLiteManager(context!!).deleteNote(editTarget.id)
                                adapter.itemList.removeAt(adapterPosition)
                                adapter.notifyItemRemoved(adapterPosition)
                            }
                        }.show()
                    }
                }
            }

            // For a left swipe the trash icon's alpha and scale grow with distance over 100 dp,
            // and only the scale is capped at 1; e.g. a 50 dp swipe gives 0.5 for both. Only
            // foregroundView is moved, so the trash beneath shows through. A dX of 0 draws the
            // whole editnotelistLayout, and a rightward dX draws nothing.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val editNoteViewHolder = viewHolder as EditNoteViewHolder
                if(dX < 0) {
                    editNoteViewHolder.garbageImage.alpha = (-1 * dX) / CommonUtil.dp2px(context!!, 100)
                    var garbageImageScale = (-1 * dX) / CommonUtil.dp2px(context!!, 100)
                    if(garbageImageScale > 1){
                        garbageImageScale = 1f
                    }
                    editNoteViewHolder.garbageImage.scaleX = garbageImageScale
                    editNoteViewHolder.garbageImage.scaleY = garbageImageScale
                    getDefaultUIUtil().onDraw(c, recyclerView, editNoteViewHolder.foregroundView, dX, dY, actionState, isCurrentlyActive)
                }else if(dX == 0f){
                    getDefaultUIUtil().onDraw(c, recyclerView, editNoteViewHolder.editnotelistLayout, dX, dY, actionState, isCurrentlyActive)
                }
            }

            // Moves the row in the list, then writes the new sort values to SQLite right away, so
            // the order is kept even if the user never taps save.
            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // ドラッグ＆ドロップ
                val fromPosition = source.adapterPosition
                val toPosition = target.adapterPosition
                // Nothing may go above row 0 (the first category or the add-category row).
                if (toPosition == 0) return false

                // lis位置移動
                val movedTarget = adapter.itemList.get(fromPosition)
                adapter.itemList.removeAt(fromPosition)

                adapter.itemList.add(toPosition, movedTarget)

                if (toPosition != 0) {
                    if (selectedSegment == context!!.getString(R.string.editSegmentNote)) {

                        // Found by walking up to the nearest category row above the new position;
                        // it becomes the note's category in SQLite.
                        var parentCategoryId: Int = -1

                        // ----- 移動後のメモがどの分類に所属するかを特定する  --------
                        for(index in toPosition-1 downTo 0) {
                            if (!adapter.itemList[index].isNote) {
                                parentCategoryId = adapter.itemList[index].id
                                break
                            }
                        }
                        var prevIndexSort = 0
                        // If the row above is a note, numbering continues after its stored sort;
                        // if it is the category header, numbering starts at 1.
                        if (adapter.itemList[toPosition - 1].isNote) {
                            prevIndexSort = SQLiteManager(context!!).getNoteSort(adapter.itemList[toPosition - 1].id)
                        }

                        // ----- sortのupdateを掛ける  --------
                        for(index in toPosition .. adapter.itemList.size-1) {
                            if (adapter.itemList[index].isNote) {
                                SQLiteManager(context!!).updateNoteSort(adapter.itemList[index].id, parentCategoryId, ++prevIndexSort)
                            } else {
                                break
                            }
                        }

                    } else {
                        var prevIndexSort = 0
                        // Row 1 is the first category under the add row, so numbering starts at 1
                        // there. Elsewhere it continues from the category above, and every
                        // category from toPosition to the end is renumbered: moving to 2 below a
                        // category sorted 1 gives 2, 3, and so on.
                        if (toPosition != 1) {
                            prevIndexSort = SQLiteManager(context!!).getCategorySort(adapter.itemList[toPosition - 1].id)
                        }
                        // ----- sortのupdateを掛ける  --------
                        for(index in toPosition .. adapter.itemList.size-1) {
                            SQLiteManager(context!!).updateCategorySort(adapter.itemList[index].id, ++prevIndexSort)
                        }
                    }

                    // Sent after both the list and the database are updated, so the moved view
                    // matches the data.
                    adapter.notifyItemMoved(fromPosition, toPosition)
                }

                // Returning true tells ItemTouchHelper the move took place, so it keeps tracking
                // the row at its new spot.
                return true
            }
        })
        itemTouchHelper.attachToRecyclerView(editNoteList)
        editNoteList.addItemDecoration(itemTouchHelper)

        // ------- adapter設定  ------------
        adapter = EditNoteListAdapter(this, context!!, this, noteRowInfo, true)
        // Built for the note segment, the starting segment that onActivityCreated sets; the last
        // argument is true only for the note segment.
        editNoteList.adapter = adapter

        return rootView
    }

    // #####################################  Override Listener  #####################################
    override fun onSelectedSegment(selectedItemNameID: Int) {
        // Selecting the segment already shown does nothing.
        if(selectedSegment != context!!.getString(selectedItemNameID)){
            // segmentが変化していたら、まずは一旦保持しているRowInfoの構造をnoteListInfoに反映
            saveRowInfoAsNoteListInfo()
            // Changed only after saveRowInfoAsNoteListInfo has read the rows in the old segment's
            // shape; the rebuild below then builds rows in the new shape.
            selectedSegment = context!!.getString(selectedItemNameID)
            // noteRowInfoを作り直し
            getNoteRowInfoFromNoteListInfo()
            // A new adapter is needed because getNoteRowInfoFromNoteListInfo assigned a new
            // noteRowInfo list.
            adapter = if(selectedSegment == context!!.getString(R.string.editSegmentNote)){
                EditNoteListAdapter(this, context!!, this, noteRowInfo, true)
            }else{
                EditNoteListAdapter(this, context!!, this, noteRowInfo, false)
            }
            editNoteList.adapter = adapter
        }
    }

    override fun onItemClick(viewHolder: EditNoteViewHolder, position: Int, posY: Float) {
        // 分類編集segment時の追加行がタップされた場合
        if(selectedSegment == context!!.getString(R.string.editSegmentCategory) && position == 0){
            // The add row creates a category under itself, secret when noteType is Key.
            insertRow(position, noteType == Config.NoteType.Key)
            return
        }
        // In the note segment a tap on a category header does nothing, so only notes can be
        // renamed there.
        if(selectedSegment == context!!.getString(R.string.editSegmentNote) &&
                !adapter.itemList[position].isNote){
            return
        }
        // The dialog gets the segment, the tap's Y position, and the row's id and name. Because
        // its listener is this fragment, the new name returns through onChangeName.
        val bundle = Bundle().apply {
            putString("selectedSegment", selectedSegment)
            putFloat("posY", posY)
            putInt("id", adapter.itemList[position].id)
            putString("name", adapter.itemList[position].name)
        }
        val editNoteCellFragment = EditNoteCellFragment()
        editNoteCellFragment.listener = this
        editNoteCellFragment.arguments = bundle
        editNoteCellFragment.show(activity!!.supportFragmentManager, "")
    }

    override fun onChangeName(id: Int, name: String) {
        val isEditMemo = selectedSegment != context!!.getString(R.string.editSegmentCategory)
        // 選択中セグメントに応じてmemo　or　分類のnameを上書き
        for(row in adapter.itemList){
            // In the note segment the isNote check stops a category row that shares the id from
            // matching. In the category segment any row with the id matches. The loop ends at the
            // first match.
            if(isEditMemo && row.isNote && row.id == id){
                // Writes the name to SQLite and updates both the row and its DAO, so the next
                // saveRowInfoAsNoteListInfo carries the new name into noteListInfo.
                SQLiteManager(context!!).updateNoteName(name, 0, id)
                row.name = name
                row.noteDAO!!.nname = name
                break
            }else if(!isEditMemo && row.id == id){
                SQLiteManager(context!!).updateCategory(name, id)
                row.name = name
                row.categoryDAO!!.name = name
                break
            }
        }
        // Rebinds every row so the renamed one shows its new text.
        adapter.notifyDataSetChanged()
    }


    // #####################################  Listener  #####################################
    override fun addNote(position: Int){
        // Inserts a row under position, with the same secret rule as onItemClick.
        insertRow(position, noteType == Config.NoteType.Key)
    }


    // #####################################  MenuItem  #####################################
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
        // The segmented control is the action view of a menu item on the activity's toolbar;
        // registering here sends segment taps to onSelectedSegment.
        inflater.inflate(R.menu.editnote_appbar_menu, menu)
        val toolbar: Toolbar = activity!!.findViewById(R.id.toolbar)
        val segmentedMenu = toolbar.menu.findItem(R.id.segmentedBtn)
        val noteSegmentedView: NoteSegmentedView = segmentedMenu.actionView as NoteSegmentedView
        noteSegmentedView.setListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.saveNoteListBtn -> {
                // Rows are folded back into noteListInfo first, so the NoteFragment receives the
                // edited structure.
                saveRowInfoAsNoteListInfo()
                activity!!.supportFragmentManager.beginTransaction().apply {
                    replace(R.id.listLayout, NoteFragment.newInstance(bottomNavigationView, noteType, noteListInfo))
                    commit()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }


    // #################################### companion object ########################################
    companion object{
        /**
         * Sets the lateinit fields that onActivityCreated and the save path read; a fragment
         * created any other way leaves them unset.
         */
        @JvmStatic
        fun newInstance(navigationView: BottomNavigationView, paramNoteType: Config.NoteType, paramNoteListInfo: ArrayList<NoteListDAO>)
                = EditNoteFragment().apply {
                    bottomNavigationView = navigationView
                    noteType = paramNoteType
                    noteListInfo = paramNoteListInfo
                }
    }
}
