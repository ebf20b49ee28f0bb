/*
 * Lets the user choose the default note text size by previewing it on a sample note. onCreate
 * loads the stored size into both the sample note and the size menu, then sets the background from
 * the stored note background settings. Moving the size menu calls onChangeSize, which resizes only
 * the preview. Saving writes the preview's current size to PropertyDirector and closes the screen.
 */
package jp.velrilio.quickmemo.view.setting.textsizeselector

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.edit.EditFontSizeMenuView

import kotlinx.android.synthetic.main.activity_text_size_selector.*

class TextSizeSelectorActivity: AppCompatActivity(), EditFontSizeMenuView.ChangeSizeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_size_selector)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_save) {
                PropertyDirector.getInstance(this@TextSizeSelectorActivity)
                        .defaultTextSize = findViewById<Husen>(R.id.husen).textSizeDp
                finish()
            }
            // Every toolbar item is reported as handled, including ones other than save.
            true
        }
        husen.setContextMode(true)
        husen.updateColor(0xFFDE3C6C.toInt())
        husen.text = "Sample Text."
        husen.textSizeDp = PropertyDirector.getInstance(this)
                .defaultTextSize
        // Pins the sample text to the top of its FrameLayout; the cast throws if the parent is not
        // a FrameLayout.
        husen.findViewById<TextView>(R.id.husen_text).layoutParams = (husen.findViewById<TextView>(R.id.husen_text).layoutParams as FrameLayout.LayoutParams).apply { gravity = Gravity.TOP }

        editFontSizeMenuView.setFontSize(PropertyDirector.getInstance(this@TextSizeSelectorActivity).defaultTextSize)
        editFontSizeMenuView.setOnChangeSizeListener(this)

        val pd = PropertyDirector.getInstance(this)
        if(pd.noteBgType == "image") {
            // Builds a mipmap name from "bg" plus the stored number; getIdentifier returns 0 when
            // no such resource exists.
            val bgId = resources.getIdentifier("bg"+pd.noteBgNo,
                    "mipmap",
                    packageName)

            bgLayout.background = CommonUtil.getRepeatBgBitmapDrawable(this, bgId)
        } else {
            // Any type other than "image" loads a per-note photo; decodeFile returns null for a
            // missing file, which keeps the layout's own background.
            val image = BitmapFactory.decodeFile(filesDir.path+"/photo/bg_"+pd.noteId+"@2x.jpg")
            if(image != null) {
                val bgImage = BitmapDrawable(resources, image)
                bgImage.setAntiAlias(false)
                bgLayout.background = bgImage
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean{
        when(item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.actionbar_save_menu, menu)
        return true
    }

    override fun onChangeSize(size: Float) {
        val max = resources.getDimensionPixelSize(R.dimen.MAX_FONT_SIZE)
        val min = resources.getDimensionPixelSize(R.dimen.MIN_FONT_SIZE)
        // Maps the size value linearly between the limits, in pixels: with min 10, max 50 and size
        // 0.5, newSize is 40 × 0.5 + 10 = 30.
        val newSize = ((max - min) * size) + min
        husen.textSizeDp = CommonUtil.px2dp(this, newSize.toInt())
    }
}
