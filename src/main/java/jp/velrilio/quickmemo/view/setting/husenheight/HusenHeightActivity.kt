/*
 * Lets the user choose the maximum height of a sticky note by dragging a size control, previewing
 * it on a sample note, and saving it. onCreate fills a Husen with sixty numbered lines in the
 * saved text color and size, then waits for the first layout pass to bound the control by the room
 * left on screen. onChangeSize maps the control's 0..1 position into that pixel range and resizes
 * the preview. Saving stores the preview's height in dp, announces the change over a local
 * broadcast and closes the screen.
 */
package jp.velrilio.quickmemo.view.setting.husenheight

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import jp.velrilio.quickmemo.view.canvas.edit.EditFontSizeMenuView
import kotlinx.android.synthetic.main.activity_husen_height.*

class HusenHeightActivity : AppCompatActivity(), EditFontSizeMenuView.ChangeSizeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_husen_height)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_save -> {
                    // The saved value is whatever height onChangeSize last applied, converted from
                    // pixels to dp.
                    PropertyDirector.getInstance(this).maxHusenHeight = CommonUtil.px2dp(this@HusenHeightActivity, this.husen.height)
                    //相手に行動を伝える
                    val intent = Intent()
                    intent.action = Config.IntentKey.COMPLETED_CHANGING_MAX_HUSEN_HEIGHT.name
                    // sendBroadcastSync runs the receivers before finish(), so listeners read a
                    // height that is already stored.
                    LocalBroadcastManager.getInstance(this@HusenHeightActivity).sendBroadcastSync(intent)
                    finish()
                }
            }
            // Returning true marks every menu item as handled, including ones not matched above.
            true
        }

        this.husen.setContextMode(true)
        husen.updateColor(PropertyDirector.getInstance(this).defaultTextColor)
        husen.update(HusenBgData("color", 0xffde3c6c.toInt(), ""))
        // Sixty numbered lines make the text taller than the allowed heights, so the last visible
        // number shows where the note is cut off.
        husen.text = "#1\n#2\n#3\n#4\n#5\n#6\n#7\n#8\n#9\n#10\n#11\n#12\n#13\n#14\n#15\n#16\n#17\n#18\n#19\n#20\n#21\n#22\n#23\n#24\n#25\n#26\n#27\n#28\n#29\n#30\n#31\n#32\n#33\n#34\n#35\n#36\n#37\n#38\n#39\n#40\n#41\n#42\n#43\n#44\n#45\n#46\n#47\n#48\n#49\n#50\n#51\n#52\n#53\n#54\n#55\n#56\n#57\n#58\n#59\n#60"
        husen.textSizeDp = PropertyDirector.getInstance(this).defaultTextSize
        husen.setHeight(PropertyDirector.getInstance(this).maxHusenHeight)
        husen.findViewById<TextView>(R.id.husen_text).run {
            val lp = layoutParams
            (lp as FrameLayout.LayoutParams).run {
                // With top gravity, line #1 stays visible while the note shrinks.
                gravity = Gravity.TOP
            }
            layoutParams = lp
        }
        toolbar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the bounds are computed once, on the first
                // layout, when toolbar.height has been measured.
                toolbar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                //全体の画面サイズ
                val maxScreenHeight = CommonUtil.getScreenSize(this@HusenHeightActivity).height
                val toolbarHeight = this@HusenHeightActivity.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT)//ツールバーの高さ
                val husenAreaTopBottomMargins = CommonUtil.dp2px(this@HusenHeightActivity, 30)//マジックナンバーなので、リソースを確認してほしい//FIXME
                //残りの画面サイズ
                val restMaxHeight = maxScreenHeight - toolbarHeight - husenAreaTopBottomMargins - husenAreaTopBottomMargins - toolbar.height
                // MAX becomes the smaller of the remaining space and MAX_HUSEN_HEIGHT, so the
                // preview cannot grow past the screen.
                if (restMaxHeight < this@HusenHeightActivity.resources.getDimensionPixelSize(R.dimen.MAX_HUSEN_HEIGHT)) {
                    editFontSizeMenuView.MAX = restMaxHeight
                } else {
                    editFontSizeMenuView.MAX = this@HusenHeightActivity.resources.getDimensionPixelSize(R.dimen.MAX_HUSEN_HEIGHT)
                }
                editFontSizeMenuView.MIN = this@HusenHeightActivity.resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
                editFontSizeMenuView.setFontSize(CommonUtil.px2dp(this@HusenHeightActivity, PropertyDirector.getInstance(this@HusenHeightActivity).maxHusenHeight))
                // The listener is attached last, so setting MIN, MAX and the start value cannot
                // reach onChangeSize through this activity.
                editFontSizeMenuView.setOnChangeSizeListener(this@HusenHeightActivity)
            }
        })
        val husenNoteBgType = PropertyDirector.getInstance(this).noteBgType
        val husenBgNo = PropertyDirector.getInstance(this).noteBgNo
        // Type "image" uses a bundled repeating mipmap named bg plus the number. Any other type
        // loads a per-note photo from the app's files directory.
        if (husenNoteBgType == "image") {
            val bgNo = this.resources.getIdentifier("bg$husenBgNo", "mipmap", this.packageName)
            bgLayout.background = CommonUtil.getRepeatBgBitmapDrawable(this, bgNo)
        } else {
            val bgBitmap = BitmapFactory.decodeFile("${filesDir.path}/photo/bg_" + PropertyDirector.getInstance(this).noteId + "@2x.jpg")
            // If the photo file is missing or cannot be decoded, decodeFile returns null and the
            // background stays unchanged.
            bgBitmap?.let {
                val drawable = BitmapDrawable(this.resources, bgBitmap)
                drawable.setAntiAlias(false)
                bgLayout.background = drawable
            }
        }
    }

    override fun onChangeSize(size: Float) {
        // This is linear interpolation. With MIN 300, MAX 1404 and size 0.5, the height is 1104 *
        // 0.5 + 300 = 852 px, and toInt truncates any fraction.
        val changedHeight = (editFontSizeMenuView.MAX - editFontSizeMenuView.MIN) * size + editFontSizeMenuView.MIN
        husen.setHeight(changedHeight.toInt())
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.actionbar_save_menu, menu)
        return true
    }
    // The up arrow closes without saving. Other items go to the superclass.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
