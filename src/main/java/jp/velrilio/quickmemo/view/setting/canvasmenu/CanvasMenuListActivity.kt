/*
 * Lets the user place up to five canvas menu icons into slots and save the layout. onCreate lays
 * out the five slot buttons and a selection marker. It then loads the saved assignments from
 * SQLite through setCanvasMenuImage and lists every available choice. Tapping a slot picks where
 * the next choice goes, and tapping a list row puts that icon there. Each slot button's tag holds
 * the itemList index of its icon, or -1 when the slot is empty, and the save action reads only
 * those tags.
 */
package jp.velrilio.quickmemo.view.setting.canvasmenu

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserMenuDAO
import jp.velrilio.quickmemo.util.CommonUtil

class CanvasMenuListActivity : AppCompatActivity() {

    var iconSize = 0
    var spaceSize = 0f
    /**
     * Slot (1 to 5) that the next list tap fills; it starts at 1 to match where onCreate first
     * places the selection marker.
     */
    var selectedMenuIndex = 1

    /**
     * Positions in this list are the indexes stored in button tags, so the order matters; entry 0,
     * "delete", empties a slot instead of naming an icon.
     */
    val itemList = listOf(
            CanvasMenuListData(imageName = "delete", title = R.string.canvasMenudelete),
            CanvasMenuListData(imageName = "export", title = R.string.canvasMenuexport),
            CanvasMenuListData(imageName = "plstrash", title = R.string.canvasMenuplsTrash),
            CanvasMenuListData(imageName = "selectbg", title = R.string.canvasMenuselectBg),
            CanvasMenuListData(imageName = "selecthusen", title = R.string.canvasMenuselectHusen),
            CanvasMenuListData(imageName = "backup", title = R.string.canvasMenubackup),
            CanvasMenuListData(imageName = "restore", title = R.string.canvasMenurestore))

    /**
     * Searches from index 1, so "delete" at 0 and any unknown name both give -1, the same value an
     * empty slot's tag holds.
     */
    fun getIconIndex(imageName: String): Int {
        (1 .. this.itemList.size - 1).forEach {
            if (imageName == this.itemList[it].imageName) {
                return it
            }
        }
        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_canvas_menu_list)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item : MenuItem?): Boolean {
                when (item?.itemId) {
                    R.id.save_actionbar -> {
                        // update to database
                        SQLiteManager(this@CanvasMenuListActivity).update(SQL.DELETE_CANVAS_MENU)
                        for (i in 1 .. 5) {
                            val buttonId = resources.getIdentifier("menuButton" + i, "id", packageName)
                            val button = findViewById<ImageButton>(buttonId)
                            // Only filled slots are saved, and the tag maps back to a name; for
                            // example, tag 2 saves "plstrash" for that slot.
                            if ((button.getTag()) != -1) {
                                val imageName = itemList[button.tag as Int].imageName
                                SQLiteManager(this@CanvasMenuListActivity).insertCanvasMenu(i, imageName, 0)
                            }
                        }
                        Toast.makeText(this@CanvasMenuListActivity, getString(R.string.toastSaved), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
                return true
            }
        })

        this.iconSize = CommonUtil.dp2px(this, 40)
        // Six icon widths plus seven equal gaps fill the screen width; for example, a width of
        // 1070 px and an icon of 120 px give gaps of 50.
        this.spaceSize = ((CommonUtil.getScreenSize(this).width - (this.iconSize * 6)) / 7).toFloat()
        // init canvas slector
        val canvasMenuSelectionImage = findViewById<ImageView>(R.id.canvasMenuSelectionImage)
        // Slot 1 lies two gaps plus one icon from the left edge, which is 220 with the example
        // numbers.
        canvasMenuSelectionImage.x = this.spaceSize * 2 + this.iconSize

        for (i in 1 .. 5) {
            val buttonId = resources.getIdentifier("menuButton" + i, "id", packageName)
            val button = findViewById<ImageButton>(buttonId)
            // Every slot starts empty, so any slot without a saved row shows the blank image.
            button.tag = -1
            button.setImageResource(R.mipmap.none)
            button.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    selectedMenuIndex = i

                    val canvasMenuSelectionImage = findViewById<ImageView>(R.id.canvasMenuSelectionImage)
                    // Each later slot is one gap plus one icon further right, so slot 3 lands at
                    // 220 + 2 × 170 = 560 in the example.
                    canvasMenuSelectionImage.x = spaceSize * 2 + iconSize + ((i - 1) * (spaceSize + iconSize))
                }
            })
        }

        val dbManager = SQLiteManager(this)
        val cursor = dbManager.select(SQL.SELECT_MENU)
        val canvasMenuDAOs = UserMenuDAO.createDAOs(cursor)
        for (canvasMenuDAO in canvasMenuDAOs) {
            // Stored rows take the same path as user picks, so if the same icon appears twice only
            // the last slot read keeps it.
            setCanvasMenuImage(canvasMenuDAO.menu_index, canvasMenuDAO.imageName)
        }

        val listView = findViewById<ListView>(R.id.canvasMenuList)
        listView.adapter = CanvasMenuListAdapter(this, this.itemList)
        listView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val listView = findViewById<ListView>(R.id.canvasMenuList)
                val adapter = listView.adapter
                val item = adapter.getItem(position) as CanvasMenuListData
                // The row position equals the itemList index because the adapter wraps this same
                // list.
                setCanvasMenuImage(selectedMenuIndex, item.imageName)
            }
        }

    }

    fun setCanvasMenuImage(menuIndex : Int, _imageName: String) {
        // if exist old menu, reset it.
        val oldIconindex = getIconIndex(_imageName)
        for (i in 1..5) {
            val buttonId = resources.getIdentifier("menuButton" + i, "id", packageName)
            val button = findViewById<ImageButton>(buttonId)
            if (button.tag == oldIconindex) {
                button.setImageResource(R.mipmap.none)
                button.tag = -1
                break
            }
        }
        // set new menu
        val buttonId = resources.getIdentifier("menuButton" + menuIndex, "id", packageName)
        // When the language is not Japanese, the slot shows the resource with an "_en" suffix,
        // such as "backup_en"; list rows keep the plain name.
        var imgName  = if (!PropertyDirector.getInstance(this).isLangJapanese) _imageName + "_en" else _imageName
        val iconId = resources.getIdentifier(imgName, "mipmap", packageName)
        val button = findViewById<ImageButton>(buttonId)
        // Choosing "delete" empties the selected slot instead of showing an icon.
        if(_imageName == "delete") {
            button.setImageResource(R.mipmap.none)
            button.tag = -1
        } else {
            button.setImageResource(iconId)
            button.tag = oldIconindex
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // home selected
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This menu supplies the save_actionbar item that the toolbar listener in onCreate
        // handles.
        menuInflater.inflate(R.menu.save_actionbar_menu, menu)
        return true
    }
}
