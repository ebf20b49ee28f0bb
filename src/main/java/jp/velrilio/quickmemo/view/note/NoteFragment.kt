/*
 * Shows the notes of one note type (normal, favorite or key) grouped by category in an expandable
 * list, and swaps that list for a flat search-result list while the app bar search is expanded.
 * newInstance sets noteType, noteListInfo and bottomNavigationView, which setTitle, onCreateView
 * and showSearchResult read. When the given list is empty, onCreateView fills it from the
 * database. A tap on either list stores the tab index, calls updateNote and passes the note to the
 * host activity. For subscribers, a context menu duplicates a note or picks another note through
 * ShareMailActivity and merges it in. The picked note arrives in onActivityResult, and the head
 * note's position is kept in fields until then.
 */
package jp.velrilio.quickmemo.view.note

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.CategoryDAO
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.NoteDAO
import jp.velrilio.quickmemo.data.NoteListDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity

import org.jetbrains.anko.alert

class NoteFragment : Fragment() {

    /**
     * Head note position and ID for a pending merge, saved in onContextItemSelected and read back
     * in onActivityResult; -1 until a merge is started.
     */
    var mergeGroupPosition = -1
    var mergeChildPosition = -1
    var headNoteID = -1

    var onSelectNoteListener: NoteSelectListener? = null
    /**
     * Category IDs of collapsed groups, loaded in onCreate and written back to PropertyDirector as
     * a comma-separated string on every group click.
     */
    lateinit var closedSections: ArrayList<Int>
    /**
     * Groups of notes per category; the same list object is passed to NoteListAdapter and on to
     * EditNoteFragment.
     */
    lateinit var noteListInfo: ArrayList<NoteListDAO>
    lateinit var noteType: Config.NoteType
    lateinit var expandableList: ExpandableListView
    lateinit var bottomNavigationView: BottomNavigationView
    /**
     * Remembers the bottom bar height while search hides it; starts as WRAP_CONTENT, which is what
     * it restores if search was never shown.
     */
    var bottomNavigationViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    lateinit var searchResultList: ListView
    lateinit var searchResultListAdapter: SearchResultAdapter
    /**
     * Set to true by the first tap on either list; while it is true, later taps on list items open
     * nothing.
     */
    var isClicked = false
    lateinit var searchView: SearchView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closedSections = ArrayList<Int>()
        // A stored value such as "3,7" gives closed IDs 3 and 7; the empty piece produced by an
        // empty setting is skipped by the check below.
        for (s in PropertyDirector.getInstance(context!!).closedCategoryIDs.split(",")) {
            if (s != "")
                closedSections.add(s.toInt())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without this call, onCreateOptionsMenu is not invoked and the search item never appears.
        this.setHasOptionsMenu(true)
        setTitle()
    }

    // ノート種類ごとにタイトルを設定する
    fun setTitle() {
        when (noteType) {
            Config.NoteType.Note -> {
                activity!!.setTitle(R.string.editSegmentNoteNoe)
            }
            Config.NoteType.Favorite -> {
                activity!!.setTitle(R.string.editSegmentNoteFavorite)
            }
            Config.NoteType.Key -> {
                activity!!.setTitle(R.string.editSegmentNoteKey)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement NoteSelectListener, otherwise this cast throws when the
        // fragment is attached.
        onSelectNoteListener = activity!! as NoteSelectListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_note, container, false)

        // A list handed in through newInstance is reused as is; only an empty list triggers the
        // database query for this note type.
        if(noteListInfo.size == 0) {
            // noteListInfoが空の場合は、ここで値を設定する
            val recs = when (noteType) {
                Config.NoteType.Note -> {
                    NoteDAO.createDAOs(SQLiteManager(context!!).select(SQL.NOTE_LIST))
                }
                Config.NoteType.Favorite -> {
                    NoteDAO.createDAOs(
                        SQLiteManager(context!!).select(
                            SQL.FAVORITE_NOTE_LIST
                        )
                    )
                }
                Config.NoteType.Key -> {
                    NoteDAO.createDAOs(
                        SQLiteManager(context!!).select(
                            SQL.SECRET_NOTE_LIST
                        )
                    )
                }
            }
            // Rows are split into groups wherever category_id changes between neighbours, so the
            // query must return them ordered by category. For example, rows with categories 1, 1,
            // 2 give two groups with two and one note. cid starts at -1 so the first row always
            // opens a group.
            var cid = -1
            var items = ArrayList<NoteDAO>()
            for (e in recs) {
                if (cid != e.category_id) {
                    // カテゴリーが変わった
                    cid = e.category_id
                    items = ArrayList<NoteDAO>()
                    val category = CategoryDAO(
                        mapOf(
                            "name" to e.cname,
                            "category_id" to e.category_id
                        )
                    )
                    noteListInfo.add(NoteListDAO(category, items))
                }
                // A row with note_id 0 or less still creates its category group but adds no note,
                // so a category can appear with no children.
                if (e.note_id > 0)
                    items.add(e)
            }
        }


        searchResultList = view.findViewById<ListView>(R.id.searchResultList)
        searchResultListAdapter =
            SearchResultAdapter(context!!, emptyList())
        searchResultList.adapter = searchResultListAdapter
        // Opens the note behind a search hit, at the hit's page.
        searchResultList.setOnItemClickListener { _, _, pos, _ ->
            if (!isClicked) {
                isClicked = true
                // キーボードを隠す
                CommonUtil.hideKeyboard(searchView, context!!)

                // 選択された検索結果項目を受け取る
                val item = searchResultListAdapter.getItem(pos)
                // 選択されたノートを開く
                onSelectNoteListener?.let { sel ->

                    when (noteType) {
                        Config.NoteType.Note -> {
                            // Tab index 0, 1 or 2 records which note type tab the note was opened
                            // from.
                            PropertyDirector.getInstance(context!!).noteListTabIndex = 0
                        }
                        Config.NoteType.Favorite -> {
                            PropertyDirector.getInstance(context!!).noteListTabIndex = 1
                        }
                        Config.NoteType.Key -> {
                            PropertyDirector.getInstance(context!!).noteListTabIndex = 2
                        }
                    }
                    SQLiteManager(context!!).updateNote()
                    // Passes both the note ID and the page of the hit, whereas a tap in the
                    // category list passes only the note ID.
                    sel.onSelectedNote(item.noteID, item.page)
                }
            }
        }

        expandableList = view.findViewById<ExpandableListView>(R.id.expandableList)
        // The context menu is registered only if the subscription check passes when the view is
        // created; otherwise long presses show no duplicate or merge menu.
        if (BillingClientUtil(context!!).isSubscribed()) {
            // サブスクライブしているユーザのみノート複製・マージを実行できる
            registerForContextMenu(expandableList)
        }
        expandableList.setOnGroupClickListener(
            object : ExpandableListView.OnGroupClickListener {
                override fun onGroupClick(
                    parent: ExpandableListView?,
                    v: View?,
                    groupPosition: Int,
                    id: Long
                ): Boolean {

                    val adapter =
                        expandableList.expandableListAdapter as NoteListAdapter
                    // Toggles the tapped category in closedSections, then rebuilds the stored
                    // string, e.g. [3, 7] becomes "3,7".
                    val categoryId = adapter.noteListInfo[groupPosition].category.category_id
                    if (closedSections.contains(categoryId)) {
                        closedSections.remove(categoryId)
                    } else {
                        closedSections.add(categoryId)
                    }
                    var sections = ""

                    for (i in closedSections) {
                        if (sections != "") sections += ","
                        sections += i
                    }
                    PropertyDirector.getInstance(context!!).closedCategoryIDs  = sections
                    // Returning false leaves the actual expand or collapse to ExpandableListView's
                    // default handling.
                    return false
                }

            }
        )


        val adapter = NoteListAdapter(context!!, noteListInfo)
        expandableList.setAdapter(adapter)

        // Listener を登録する
        expandableList.setOnChildClickListener(
            object : ExpandableListView.OnChildClickListener {
                override fun onChildClick(
                    parent: ExpandableListView,
                    v: View,
                    groupPosition: Int,
                    childPosition: Int,
                    id: Long
                ): Boolean {

                    if (!isClicked) {
                        isClicked = true
                        onSelectNoteListener?.let { sel ->

                            when (noteType) {
                                Config.NoteType.Note -> {
                                    PropertyDirector.getInstance(context!!).noteListTabIndex = 0
                                }
                                Config.NoteType.Favorite -> {
                                    PropertyDirector.getInstance(context!!).noteListTabIndex = 1
                                }
                                Config.NoteType.Key -> {
                                    PropertyDirector.getInstance(context!!).noteListTabIndex = 2
                                }
                            }
                            SQLiteManager(context!!).updateNote()
                            // The note is looked up in noteListInfo by group and child position,
                            // the same indexing the adapter was built from.
                            sel.onSelectedNote(noteListInfo[groupPosition].notes[childPosition].note_id)
                        }

                    }

                    // Returning true marks the child click as handled.
                    return true
                }
            }
        );


        // Groups start collapsed, so every group whose category is not in closedSections is
        // expanded here to restore the saved state.
        val lastGroupPos = expandableList.expandableListAdapter.groupCount - 1
        if (lastGroupPos >= 0) {
            for (groupPos in 0..lastGroupPos) {
                val categoryId = adapter.noteListInfo[groupPos].category.category_id
                if (!closedSections.contains(categoryId))
                    expandableList.expandGroup(groupPos)
            }
        }

        return view
    }

    // 選択したノートを複製する
    fun duplicate(groupPosition: Int, childPosition: Int, noteId: Int) {
        // On success the copy is inserted directly after the original (childPosition + 1); if
        // duplicateNote returns null the list is left unchanged.
        val newNote = SQLiteManager(context!!).duplicateNote(noteId)
        if (newNote != null) {
            val adapter = expandableList.expandableListAdapter as NoteListAdapter
            adapter.noteListInfo[groupPosition].notes.add(childPosition + 1, newNote)
            adapter.notifyDataSetChanged()
        }
    }

    // ノートをマージする
    fun mergeNote(
        groupPosition: Int,
        childPosition: Int,
        headNoteId: Int,
        tailNoteId: Int,
        tailName: String
    ) {
        val adapter = expandableList.expandableListAdapter as NoteListAdapter
        // The head note object is fetched before the dialog, so the positive button updates this
        // same object's count.
        val headNoteDAO = adapter.noteListInfo[groupPosition].notes[childPosition]

        // 確認ダイアログを出す
        context!!.alert(String.format(context!!.getString(R.string.confirmMergeAlertMsg), headNoteDAO.nname, tailName)) {
            negativeButton(android.R.string.cancel) {
            }

            positiveButton(android.R.string.ok) {
                // 選択のテールノートを選択した新ノートにマージする
                SQLiteManager(context!!).mergeNote(headNoteId, tailNoteId)

                // 画面のノート枚数の表示を更新する
                var tailNoteDAO = NoteDAO(mapOf())
                // Finds the tail note's entry across all groups; if it is not found, the count is
                // taken from an empty NoteDAO.
                for(n in adapter.noteListInfo.flatMap { it.notes }) {
                    if (n.note_id == tailNoteId) {
                        tailNoteDAO = n
                        break
                    }
                }
                // The head note's shown count becomes the sum of both, e.g. 5 + 3 = 8; the tail
                // entry stays in the list with its count unchanged by this code.
                headNoteDAO.count = headNoteDAO.count + tailNoteDAO.count
                adapter.notifyDataSetChanged()

                Toast.makeText(context!!, R.string.mergedAlertMsg, Toast.LENGTH_SHORT).show()
            }
        }.show()
    }

    // ExpandableListViewのコンテキストメニューを作成する
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Only a child press reads getChild and builds the menu.
        val info = menuInfo as ExpandableListView.ExpandableListContextMenuInfo
        val type = ExpandableListView.getPackedPositionType(info.packedPosition)
        val groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition)
        val childPos = ExpandableListView.getPackedPositionChild(info.packedPosition)
        val adapter = expandableList.expandableListAdapter as NoteListAdapter

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            val noteId = adapter.getChild(groupPos, childPos).note_id
            // 選択されているノート名をタイトルにする
            menu.setHeaderTitle(adapter.getChild(groupPos, childPos).nname)
            // Item IDs 0 (duplicate) and 1 (merge) must match the branches in
            // onContextItemSelected.
            menu.add(
                Menu.NONE, 0, Menu.NONE, R.string.duplicate)
            if (PropertyDirector.getInstance(context!!).noteId != noteId)
                // マージを行うノートは、現在選択中のノート以外とする
                menu.add(
                    Menu.NONE, 1, 1, R.string.merge)
        }
    }

    // ExpandableListViewのコンテキストメニューを選択時に呼ばれる
    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Menu items are added only for child presses, so the packed position is read as a group
        // and child pair without a type check.
        val info = item.menuInfo as ExpandableListView.ExpandableListContextMenuInfo

        val groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition)
        val childPos = ExpandableListView.getPackedPositionChild(info.packedPosition)
        val adapter = expandableList.expandableListAdapter as NoteListAdapter
        val noteId = adapter.getChild(groupPos, childPos).note_id
        when (item.itemId) {
            0 -> {
                // ノートを複製する
                duplicate(groupPos, childPos, noteId)
            }
            1 -> {
                // ノートをマージする
                mergeGroupPosition = groupPos
                mergeChildPosition = childPos
                headNoteID = noteId

                // マージ対象のノートを選択する
                val intent = Intent(context!!, ShareMailActivity::class.java)
                intent.putExtra(Config.IntentKey.NOTE_SELECT_MODE.name, true)
                intent.putExtra(Config.IntentKey.TITLE.name, R.string.mergeTitle)
                // Request code 100 is not checked in onActivityResult, which only tests for
                // RESULT_OK.
                startActivityForResult(intent, 100)
            }
        }

        return true
    }

    // マージ対象のノートを選択後に、マージを実行する
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 選択したノートIDを受け取る
            val noteId = data!!.getIntExtra(Config.IntentKey.NOTE_ID.name, -1)
            val noteName = data.getStringExtra(Config.IntentKey.NOTE_NAME.name)
            if (noteId != -1) {
                mergeNote(
                    mergeGroupPosition,
                    mergeChildPosition,
                    headNoteID,
                    noteId,
                    noteName
                )
            }
        }
    }

    /**
     * Hides the bottom bar by setting its height to 0 rather than changing its visibility, and
     * restores the saved height afterwards.
     */
    fun showSearchResult(show: Boolean) {
        if (show) {
            // 検索結果を表示して、ノート一覧・編集ボタンは隠す
            bottomNavigationViewHeight =
                bottomNavigationView.layoutParams.height  // 元の高さを覚えておく
            // The height is changed directly on the existing layoutParams object.
            bottomNavigationView.layoutParams.height = 0
            expandableList.visibility = View.INVISIBLE
            searchResultList.visibility = View.VISIBLE
        } else {
            // 検索結果を隠して、ノート一覧・編集ボタンは表示する
            bottomNavigationView.layoutParams.height = bottomNavigationViewHeight
            expandableList.visibility = View.VISIBLE
            searchResultList.visibility = View.INVISIBLE
        }
    }

    // ヘッダに検索ボタンを追加する
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Both menu resources must contain menu_search, since the item found below is used without
        // a null check.
        if (noteType == Config.NoteType.Favorite) {
            inflater.inflate(R.menu.note_appbar_favorite_menu, menu)
        } else {
            inflater.inflate(R.menu.note_appbar_menu, menu)
        }

        val searchBtn = menu.findItem(R.id.menu_search)
        searchBtn.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                showSearchResult(true)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                showSearchResult(false)
                return true
            }
        })
        // The search item's action view must be an androidx SearchView, otherwise this cast
        // throws.
        searchView = searchBtn.actionView as SearchView
        searchView.isSubmitButtonEnabled = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Each text change runs a new database search; clearing the text gives an empty
                // list and empties the results.
                searchResultListAdapter.setItemList(search(newText))
                searchResultListAdapter.notifyDataSetChanged()
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

    }

    // 検索結果を取得する
    fun search(searchWord: String): List<SearchResultInfoDAO> {
        // An empty word returns at once without touching the database.
        if (searchWord == "") return emptyList()
        val sqlMan = SQLiteManager(context!!)

        // 3つの引数に、検索ワードを当てはめる
        val recs = if (PropertyDirector.getInstance(context!!).isLocked) {
            sqlMan.select(SQL.SEARCH_HUSEN_LOCKED, arrayOf("%%%$searchWord%%", "%%%$searchWord%%", "%%%$searchWord%%"))
        } else {
            sqlMan.select(SQL.SEARCH_HUSEN_UNLOCKED, arrayOf("%%%$searchWord%%", "%%%$searchWord%%", "%%%$searchWord%%"))
        }

        val res = ArrayList<SearchResultInfoDAO>()
        for (v in recs) {
            // A missing or differently typed column makes these casts throw; page and note_id come
            // back as Long and are narrowed to Int.
            val husen = v["husen_text"] as String
            val noteName = v["note_name"] as String
            val categoryName = v["category_name"] as String
            val page = (v["page"] as Long).toInt()
            val noteId = (v["note_id"] as Long).toInt()
            res.add(
                SearchResultInfoDAO(
                    husen,
                    noteName,
                    categoryName,
                    page,
                    noteId
                )
            )
        }

        return res
    }

    // ノートの編集ボタンをクリックした
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.editNoteListBtn -> {
                // ノートの編集ボタンをクリックしたときの処理
                showSearchResult(false)

                // Replaces this fragment in listLayout with EditNoteFragment, handing over the
                // same bottom bar, note type and note list.
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.listLayout, EditNoteFragment.newInstance(
                        bottomNavigationView,
                        noteType,
                        noteListInfo
                    )
                )
                transaction.commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param navigationView
         * @param paramNoteType
         * @param paramNoteListInfo
         * @return A new instance of fragment NoteFragment.
         */
        @JvmStatic
        fun newInstance(
            navigationView: BottomNavigationView,
            paramNoteType: Config.NoteType,
            paramNoteListInfo: ArrayList<NoteListDAO> = ArrayList()
        ) =
            NoteFragment().apply {
                // The default empty list for paramNoteListInfo makes onCreateView load notes from
                // the database; a non-empty list is shown as given.
                noteType = paramNoteType
                noteListInfo = paramNoteListInfo
                bottomNavigationView = navigationView
            }
    }
}
