/*
 * Shows the deleted husen returned by SQLiteManager.getDeletedHusen in a ListView and lets the
 * user either open one in GomibakoDetailActivity or remove them all after a confirmation. The list
 * is never edited in place. After a bulk delete, or when the detail screen returns RESULT_OK, the
 * rows are queried again and a new GomibakoListAdapter replaces the old one. The request code
 * links launching the detail screen to that reload.
 */
package jp.velrilio.quickmemo.view.setting.gomibako

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.GomibakoDAO
import jp.velrilio.quickmemo.data.SQLiteManager
import org.jetbrains.anko.alert

class GomibakoActivity : AppCompatActivity() {


    /**
     * Request code passed to startActivityForResult for the detail screen. onActivityResult
     * reloads the list only when this same value arrives together with RESULT_OK.
     */
    val REQUESTCODE_GOMIBAKODETAIL: Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gomibako)
        // CustomActionBar
        //--------------------------------------------------------------------------------------------
        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // Handles the toolbar item inflated in onCreateOptionsMenu. It returns true for every item
        // id, not only deletaAllBtn.
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.deletaAllBtn -> {
                    alert(R.string.deleteAllConfirmMsg) {
                        // Back and outside touches can't dismiss the dialog, so only the two
                        // buttons close it.
                        isCancelable = false
                        negativeButton(android.R.string.cancel) { }
                        positiveButton(android.R.string.yes) {
                            val listView = findViewById<ListView>(R.id.gomibakoList)
                            // Reads each entry from the adapter that still holds the old list. For
                            // an empty list the range 0..-1 has no values, so nothing is deleted.
                            // Rows are removed one serial at a time, with a new SQLiteManager for
                            // each item.
                            for (i in (0..listView.adapter.count - 1)) {

                                val item = this@GomibakoActivity.findViewById<ListView>(R.id.gomibakoList).adapter.getItem(i) as GomibakoDAO
                                SQLiteManager(this@GomibakoActivity).physicalDeleteHusen(item.serial)
                            }
                            // Builds a new adapter from a fresh query instead of changing the old
                            // list, so the view shows only what remains in the database.
                            this@GomibakoActivity.findViewById<ListView>(R.id.gomibakoList).adapter = GomibakoListAdapter(this@GomibakoActivity, SQLiteManager(this@GomibakoActivity).getDeletedHusen())
                        }
                    }.show()
                }
            }
            return@setOnMenuItemClickListener true
        }

        //--------------------------------------------------------------------------------------------

        // ゴミ箱の取得
        findViewById<ListView>(R.id.gomibakoList).adapter = GomibakoListAdapter(this, SQLiteManager(this).getDeletedHusen())

        // ゴミ箱のクリック処理
        findViewById<ListView>(R.id.gomibakoList).setOnItemClickListener { adapterView, view, i, l ->
            // ゴミ箱詳細画面に遷移
            val intent = Intent(this, GomibakoDetailActivity::class.java)
            // Position i indexes the adapter's current list, so the object passed on is the row
            // that was tapped.
            val gomibako = this@GomibakoActivity.findViewById<ListView>(R.id.gomibakoList).adapter.getItem(i) as GomibakoDAO
            // Passed under the key "gomibakoDAO", which GomibakoDetailActivity reads back with
            // getSerializableExtra.
            intent.putExtra("gomibakoDAO", gomibako)
            startActivityForResult(intent, REQUESTCODE_GOMIBAKODETAIL)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The detail screen sets RESULT_OK only after a delete or a restore. Leaving by Up or
        // cancelling keeps the default canceled result, so the list is not reloaded.
        if (requestCode == REQUESTCODE_GOMIBAKODETAIL && resultCode == Activity.RESULT_OK) {
            // 復元・削除後にゴミ箱を再取得
            this@GomibakoActivity.findViewById<ListView>(R.id.gomibakoList).adapter = GomibakoListAdapter(this@GomibakoActivity, SQLiteManager(this@GomibakoActivity).getDeletedHusen())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The Up arrow enabled in onCreate simply closes this screen.
        if (item?.itemId == android.R.id.home){
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.gomibako_alldelete_actionbar_menu,menu)
        return true
    }
}
