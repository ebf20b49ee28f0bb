/*
 * Lets the user preview a note's text color on a sample view and save it as the default. onCreate
 * fills the preview from stored settings, builds the background, and registers a local broadcast
 * receiver. Each FINISHED_CHANGE_FONT_COLOR broadcast then replaces the previewed text color. The
 * save item writes that color back through PropertyDirector and closes the screen. The receiver
 * registered in onCreate is removed in onDestroy.
 */
package jp.velrilio.quickmemo.view.setting.colorselector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.Husen

import kotlinx.android.synthetic.main.activity_text_color_selector.*

class TextColorSelectorActivity : AppCompatActivity() {

    // Changes only the preview; nothing is stored until the save item is tapped.
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Config.FINISHED_CHANGE_FONT_COLOR) {
                // The color comes in as a Long and is cut to its low 32 bits, so 0xFF000000L
                // becomes the Int -16777216 with the same bits; a missing extra gives 0.
                husen.textColor = intent.getLongExtra("fontColor", 0).toInt()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_color_selector)
        setSupportActionBar(toolbar)
        supportActionBar?. apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // Every menu item is consumed here. Only action_save has an effect: it stores the previewed
        // color as the default and closes the screen.
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_save) {
                PropertyDirector.getInstance(this@TextColorSelectorActivity).defaultTextColor = husen.textColor
                finish()
            }
            true
        }

        // ブロードキャストの登録
        val intentFilter = IntentFilter().apply {
            addAction(Config.FINISHED_CHANGE_FONT_COLOR)
        }
        // Registered in onCreate and unregistered in onDestroy, so broadcasts reach the preview
        // for as long as the activity exists, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)

        husen.setContextMode(true)
        // The fixed note color is set before the text color is applied.
        husen.updateColor(0xFFDE3C6C.toInt())
        husen.text = "Sample Text."
        val context = this
        // The preview starts at the stored default, so saving without a change writes the same
        // value back.
        husen.textColor = PropertyDirector.getInstance(context).defaultTextColor
        val text: TextView = husen.findViewById(R.id.husen_text)
        // The cast requires husen_text's parent to be a FrameLayout; setting the params back moves
        // the text to the top.
        val params = text.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP
        text.layoutParams = params
        val propertyDirector = PropertyDirector.getInstance(context)
        // With type "image", a tiled mipmap resource is used; noteBgNo 3 looks up "bg3", and
        // getIdentifier gives 0 when no such resource exists.
        if (propertyDirector.noteBgType == "image") {
            val bgId = resources.getIdentifier("bg" + propertyDirector.noteBgNo, "mipmap", this.packageName)
            bgLayout.background = CommonUtil.getRepeatBgBitmapDrawable(context, bgId)
        } else {
            BitmapFactory.decodeFile(filesDir.path + "/photo/" + "bg_" + propertyDirector.noteId + "@2x" + ".jpg")?.also {
                val bitmapDrawable: BitmapDrawable =
                        BitmapDrawable(resources, it).apply { setAntiAlias(false) }
                bgLayout.background = bitmapDrawable
            }
        }
    }

    /** ActionBarにボタン表示 */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The save item's click goes to the listener set on the toolbar in onCreate.
        menuInflater.inflate(R.menu.actionbar_save_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up closes the screen without saving, so the previewed color is dropped.
        return if (item?.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }


}
