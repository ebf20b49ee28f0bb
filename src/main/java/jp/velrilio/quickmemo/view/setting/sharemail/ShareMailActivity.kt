/*
 * Lists all notes grouped by category. When one is tapped, it either returns that note to the
 * caller or opens ShareMailConfirmActivity to mail it. onCreate reads rows from SQL.NOTE_LIST,
 * folds them into NoteListDAO groups, hands them to NoteListAdapter and expands every group. The
 * NOTE_SELECT_MODE extra picks between the two tap behaviours and also lets the caller set the
 * title.
 */
package jp.velrilio.quickmemo.view.setting.sharemail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ExpandableListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.util.ArrayList

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.CategoryDAO
import jp.velrilio.quickmemo.data.Config.IntentKey
import jp.velrilio.quickmemo.data.NoteDAO
import jp.velrilio.quickmemo.data.NoteListDAO
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager

class ShareMailActivity : AppCompatActivity() {

    var isClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_mail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        if (intent.getBooleanExtra(IntentKey.NOTE_SELECT_MODE.name, false)) {
            // In select mode the TITLE extra must be a string resource id, since getString with
            // the -1 default throws.
            title = getString(intent.getIntExtra(IntentKey.TITLE.name, -1))
        }

        val manager = SQLiteManager(this)
        val result = manager.select(SQL.NOTE_LIST)
        val objects = NoteDAO.createDAOs(result)

        // カテゴリごとにノートをまとめる
        var lastCategoryID:Int = -1
        var husenList = ArrayList<NoteDAO>()
        val noteList = ArrayList<NoteListDAO>()
        for (note in objects) {
            // Rows must arrive ordered by category, because a new group starts whenever
            // category_id changes: categories 1,1,2 give two groups, while 1,2,1 would give three.
            if (lastCategoryID != note.category_id) {
                lastCategoryID = note.category_id
                val category = CategoryDAO(mapOf("name" to note.cname,
                            "category_id" to note.category_id))
                // A fresh list is made for each group, and the NoteListDAO keeps that reference,
                // so the adds below fill the current group.
                husenList = ArrayList()
                noteList.add(NoteListDAO(category, husenList))
            }

            // A row with note_id 0 or below still opens a group for its category but is not added
            // as a note, so that category shows up empty.
            if (note.note_id > 0) {
                husenList.add(note)
            }
        }

        val expandableNoteList = findViewById<ExpandableListView>(R.id.noteList)

        noteList.let {
            expandableNoteList.setAdapter(NoteListAdapter(this, it))
        }

        // 各カテゴリをクリックの対象から外す．
        expandableNoteList.setOnGroupClickListener { _, _, _, _ -> true }

        // 子要素をクリックしたときの挙動
        expandableNoteList.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->

            val noteListAdapter = expandableNoteList.expandableListAdapter
            val childNote = noteListAdapter.getChild(groupPosition, childPosition) as NoteDAO

            if (!isClicked) {
                isClicked = true
            }

            if (intent.getBooleanExtra(IntentKey.NOTE_SELECT_MODE.name, false)) {
                val resultIntent = Intent()
                resultIntent.putExtra(IntentKey.NOTE_ID.name, childNote.note_id)
                resultIntent.putExtra(IntentKey.NOTE_NAME.name, childNote.nname)
                resultIntent.putExtra(IntentKey.MOVE_TYPE.name, intent.getStringExtra(IntentKey.MOVE_TYPE.name))
                // Hands the chosen note's id and name back to the caller, together with the
                // MOVE_TYPE extra passed through unchanged, then closes.
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            else {
                // This local intent shadows the activity's intent. The extra keys must match the
                // ones read by ShareMailConfirmActivity.
                val intent = Intent(this, ShareMailConfirmActivity::class.java)
                intent.putExtra("noteID",childNote.note_id)
                intent.putExtra("noteName", childNote.nname)
                startActivity(intent)

            }

            true

        }

        // ノートリストを開く．
        for (i in 0..(expandableNoteList.expandableListAdapter.groupCount - 1)) {
            expandableNoteList.expandGroup(i)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
