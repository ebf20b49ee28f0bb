/*
 * Lets the user set the default note width by dragging a handle button along a sample Husen, shown
 * over a background that matches the current note's setting. Each drag step clamps the width,
 * resizes the preview and writes the value to PropertyDirector at once, so the store is updated
 * before save is pressed. preInitHusenWidth keeps the value from when the screen opened. The
 * toolbar's save action compares against it and sends a synchronous local broadcast only if the
 * value differs, then finishes. The home button finishes without broadcasting, though any dragged
 * width is already stored.
 */
package jp.velrilio.quickmemo.view.setting.husenwidth

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Button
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

class HusenWidthActivity: AppCompatActivity() {
    /**
     * Touch-down position in the button's own coordinates; it is assigned on ACTION_DOWN and read
     * on ACTION_MOVE.
     */
    private lateinit var _touchPoint: Point
    private var preInitHusenWidth = 0

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preInitHusenWidth = PropertyDirector.getInstance(this).initHusenWidth

        setContentView(R.layout.activity_husen_width)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Menu items come from onCreateOptionsMenu; only action_save is handled, yet every item
        // click is reported as consumed.
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_save -> {
                    if (preInitHusenWidth != PropertyDirector.getInstance(this).initHusenWidth) {
                        // 設定を変更したことを伝える
                        val intent = Intent().apply {
                            action =
                                Config.IntentKey.COMPLETED_CHANGING_INIT_HUSEN_WIDTH.name
                        }
                        // sendBroadcastSync delivers to receivers before finish runs, so listeners
                        // react to the new width while this screen still exists.
                        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent)
                    }
                    finish()
                }
            }
            return@setOnMenuItemClickListener true
        }

         val husen = findViewById<Husen>(R.id.husen)
         husen.setContextMode(isContextMode = true)
         husen.setWidth(PropertyDirector.getInstance(this).initHusenWidth)
         // toInt is needed because the ARGB literal exceeds Int's range and is typed as Long.
         findViewById<Husen>(R.id.husen).updateColor(0xFFDE3C6C.toInt())
         husen.text = getString(R.string.settingGuideDefaultHusenWidth)
         // Pins the guide text to the top of the preview's frame.
         val textView = findViewById<Husen>(R.id.husen).findViewById<TextView>(R.id.husen_text)
         val layoutParams = textView.layoutParams as FrameLayout.LayoutParams
         layoutParams.gravity = Gravity.TOP
         textView.layoutParams = layoutParams

         val husenWidthChangeButton = findViewById<Button>(R.id.husen_width_change_button)
         // Places the handle at the stored width minus HUSEN_HEAD_WIDTH, which is the drag formula
         // below with the preview's x taken as 0.
         husenWidthChangeButton.x = PropertyDirector.getInstance(this).initHusenWidth.toFloat() - resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)

         husenWidthChangeButton.setOnTouchListener { _, event ->
             val touchX = event.x.toInt()
             val y = event.y.toInt()
             when (event.action) {
                 MotionEvent.ACTION_DOWN -> {
                     _touchPoint = Point(touchX, y)
                 }
                 MotionEvent.ACTION_UP -> {

                 }
                 MotionEvent.ACTION_MOVE -> {
                     // event.x is relative to the button, and the button moves by each diff, so
                     // the finger stays near _touchPoint.x in button coordinates and diffX is the
                     // movement since the last event, not since touch-down.
                     val diffX = touchX - _touchPoint.x
                     husenWidthChangeButton.x = husenWidthChangeButton.x + diffX
                     // Width runs from the preview's left edge to the handle's x plus
                     // HUSEN_HEAD_WIDTH; for example, preview x 20, handle x 300 and head width 40
                     // give 320.
                     var husenWidth = (husenWidthChangeButton.x - findViewById<Husen>(R.id.husen).x + resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)).toInt()

                     // ちっちゃすぎたらcanvasのサイズをこれより小さくできなくするために表記をここまでとしておく
                     if (resources.getDimensionPixelSize(R.dimen.MINMUM_HUSEN_WIDTH) > husenWidth) {
                         // Below the minimum, the width is pinned and the handle is snapped back,
                         // so the handle cannot drift past the point where the width stops
                         // shrinking.
                         husenWidth = resources.getDimensionPixelSize(R.dimen.MINMUM_HUSEN_WIDTH)
                         husenWidthChangeButton.x = findViewById<Husen>(R.id.husen).x + husenWidth - resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)
                     }
                     // 画面幅を超えたら最大幅で止める
                     else if (CommonUtil.getScreenSize(this).width - (resources.getDimensionPixelSize(R.dimen.HUSEN_PADDING_TOP) * 2) < husenWidth) {
                         // The upper bound is the screen width minus twice HUSEN_PADDING_TOP; for
                         // example, a 1080 px screen with 24 px padding caps the width at 1032,
                         // and the handle is snapped to match.
                         husenWidth = CommonUtil.getScreenSize(this).width - (resources.getDimensionPixelSize(R.dimen.HUSEN_PADDING_TOP) * 2)
                         husenWidthChangeButton.x = findViewById<Husen>(R.id.husen).x + husenWidth - resources.getDimensionPixelSize(R.dimen.HUSEN_HEAD_WIDTH)
                     }
                     // Both the preview and the stored setting receive the clamped width, so the
                     // saved value stays within the two bounds.
                     findViewById<Husen>(R.id.husen).setWidth(husenWidth)

                     // 値を保存
                     PropertyDirector.getInstance(this).initHusenWidth = husenWidth
                 }
             }
             // Consuming every event keeps the down, move and up sequence coming to this listener.
             return@setOnTouchListener true
         }

        // 背景イメージの変更
        val propertyDirector = PropertyDirector.getInstance(this)
        // The type "image" selects a bundled mipmap named bg plus noteBgNo; any other type first
        // tries a photo file saved for the current noteId.
        if (propertyDirector.noteBgType == "image") {
            val replaceImgId = resources.getIdentifier("bg" + propertyDirector.noteBgNo.toString(), "mipmap", packageName)

            val layout = findViewById<FrameLayout>(R.id.bgLayout)
            val bd = CommonUtil.getRepeatBgBitmapDrawable(this, replaceImgId)
            layout.background = bd

        } else {
            // 画像をまず試す
            val bitmap = BitmapFactory.decodeFile("$filesDir/photo/bg_" + propertyDirector.noteId + "@2x.jpg")
            // decodeFile returns null when the file is missing or cannot be decoded, and that case
            // falls through to the bg0 resource.
            bitmap?.let { bit ->
                val drawable = BitmapDrawable(resources, bit)
                drawable.setAntiAlias(false)

                val layout = findViewById<FrameLayout>(R.id.bgLayout)
                layout.background = drawable


            } ?: run {
                // 画像がかえってこない場合

                val line_0 = resources.getIdentifier("bg0", "mipmap", packageName)
                val layout = findViewById<FrameLayout>(R.id.bgLayout)
                val bd = CommonUtil.getRepeatBgBitmapDrawable(this, line_0)
                layout.background = bd
            }
        }
    }

    /**
     * Supplies the save item that the toolbar listener set in onCreate handles.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.actionbar_save_menu, menu)
        return true
    }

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
