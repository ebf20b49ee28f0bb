/*
 * Shows a vertical strip of sticky-note backgrounds for the current note and lets the user pick
 * one by touching or dragging along it. Each constructor inflates the same layout, sizes the strip
 * from husenNum, loads the note's background list into husenListBg, fills one row per note with a
 * solid color or a tiled bitmap from createBitmpForHusenColor, and installs a touch listener. The
 * listener turns the touch's y into a row index, sends that entry out through a local broadcast,
 * and moves a floating preview (valueView) beside the finger, hiding it when the touch ends.
 * husenListBg is the shared state that the row builder, the listener, broadcastSelectedInfo and
 * setPreviewColor all index into.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.io.FileInputStream

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.HusenListDAO
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.HusenBgData

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable

class EditHusenMenuView: FrameLayout {
    val STAB_IMAGES: Array<String> = arrayOf(
            "husenimg1",
            "husenimg2",
            "husenimg3",
            "husenimg4",
            "husenimg5",
            "husenimg6",
            "husenimg7",
            "husenimg8")
    /**
     * Filled once in whichever constructor runs, from the database rows for PropertyDirector's
     * current noteId; row i of the strip, touch index i and broadcast index i all refer to the
     * same entry here.
     */
    val husenListBg: List<HusenListDAO>
    /**
     * All three constructors run the same setup step by step, so a change to the layout, the row
     * building or the touch handling has to be made in each of them.
     */
    constructor(context: Context?) : super(context!!){
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.edit_husenmenu_view, this)

        val pd = PropertyDirector.getInstance(getContext())

        //親View(this)のレイアウトを変更
        val width  = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_BG_WIDTH)
        //項目高さ*付箋数 + 余白*2 (上端余白、下端余白)
        val height = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)*pd.husenNum +
                resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)*2
        // Worked size: with FONT_COLOR_HEIGHT 40px, husenNum 8 and FONT_COLOR_PADDING 10px the
        // background image is 40*8 + 10*2 = 340px tall, and getBgHeight later reports this same
        // value.
        var image= findViewById<ImageView>(R.id.edit_fontcolor_bg)
        var layoutParams = FrameLayout.LayoutParams(width, height)
        image.layoutParams = layoutParams

        //valueViewを一旦不可視に
        val valueView = findViewById<FrameLayout>(R.id.valueView)
        // The preview stays hidden until the first touch lands on a row.
        valueView.visibility = View.INVISIBLE

        //DBから背景色リストを取得
        val sQLiteManager = SQLiteManager(getContext())
        // The row loop below reads entries 0 to husenNum-1 by position, so this list must hold at
        // least husenNum entries or the indexing throws.
        husenListBg = sQLiteManager.getHusenListBg(PropertyDirector.getInstance(getContext()).noteId)

        //指定数だけ、背景色を作成、添付
        val layoutWidth = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_WIDTH)
        val layoutHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)
        // The range is inclusive, so it builds exactly husenNum rows; with husenNum 0 it is empty
        // and no rows are added.
        for(i in 0..pd.husenNum-1){
            var fontColorView = View(getContext())

            val layoutParamsFontColor = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
            fontColorView.layoutParams = layoutParamsFontColor
            // A "color" entry uses bg_no directly as the ARGB background; every other bg_type goes
            // through the bitmap tiling path.
            if(husenListBg[i].bg_type == "color") {
                fontColorView.backgroundColor = husenListBg[i].bg_no
            } else {
                fontColorView.backgroundDrawable = createBitmpForHusenColor(husenListBg[i].bg_type,husenListBg[i].bg_name,layoutWidth,layoutHeight)
            }
            // Rows are appended in loop order, so the child at position i in this layout is
            // husenListBg[i], which is what the touch index arithmetic relies on.
            val fontColorLayout = findViewById<LinearLayout>(R.id.edit_fontcolor_layout)
            fontColorLayout.addView(fontColorView)
        }

        //選択中の位置を取得し、BroadCastReceiverに転送
        this.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean{
                // The listener assumes the event is never null.
                var x = event!!.x
                var y = event.y
                // Both dimensions are read again on every event rather than cached.
                var dpPadding = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)
                var dpHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)

                var valueView = findViewById<FrameLayout>(R.id.valueView)

                when(event.action){
                    MotionEvent.ACTION_DOWN ->{
                        //背景色エリア内をタッチした場合
                        val colorBack= findViewById<ImageView>(R.id.edit_fontcolor_bg)
                        // A hit needs x right of the background image's left edge and y strictly
                        // inside the padded band covering husenListBg.size rows; the bottom bound
                        // uses the list size, so every computed index stays inside the list.
                        if (colorBack.x < x && dpPadding < y && y < dpPadding + dpHeight * husenListBg.size) {
                            //選択エリア項目を計算
                            val selectedArea = ((y - dpPadding) / dpHeight).toInt()
                            // Listeners receive the new background before the preview moves,
                            // because the broadcast is delivered synchronously.
                            broadcastSelectedInfo(selectedArea)
                            //選択エリアでの背景サンプル表示と表示色変更
                            setPreviewColor(y - CommonUtil.dp2px(getContext(),20), selectedArea)
                            //valueViewを可視に
                            valueView.visibility = View.VISIBLE
                        } else {
                            // A DOWN outside the strip is not consumed, so the event goes on to
                            // the view's own touch handling.
                            return false
                        }
                    }
                    // Lifting the finger only hides the preview; the last broadcast choice stands,
                    // and the handler falls through to return true.
                    MotionEvent.ACTION_UP -> {
                        valueView.visibility = View.INVISIBLE
                    }
                    // Unlike DOWN there is no x check, so a drag that began on the strip keeps
                    // selecting by height even after the finger leaves it sideways.
                    MotionEvent.ACTION_MOVE -> {
                        //背景色エリア内をタッチした場合
                        if (dpPadding < y && y < dpPadding + dpHeight * husenListBg.size) {
                            //選択エリア項目を計算
                            val selectedArea = ((y - dpPadding) / dpHeight).toInt()
                            // A broadcast goes out on every MOVE inside the band, even when the
                            // row has not changed.
                            broadcastSelectedInfo(selectedArea)
                            // The preview is placed 20dp above the finger; setPreviewColor clamps
                            // it at the top edge.
                            setPreviewColor(y - CommonUtil.dp2px(getContext(),20), selectedArea)
                            valueView.visibility = View.VISIBLE
                        } else {
                            return false
                        }
                    }
                    // A cancelled gesture hides the preview the same way a lift does.
                    MotionEvent.ACTION_CANCEL -> {
                        valueView.visibility = View.INVISIBLE
                        return true
                    }
                }
                // Every other action, and any handled DOWN, MOVE or UP, is consumed here.
                return true
            }

        })
    }

    /**
     * The two-argument form is the one the platform uses when this view is inflated from XML; its
     * setup matches the one-argument constructor line for line.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs){

        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.edit_husenmenu_view, this)

        val pd = PropertyDirector.getInstance(getContext())

        //親View(this)のレイアウトを変更
        val width  = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_BG_WIDTH)
        //項目高さ*付箋数 + 余白*2 (上端余白、下端余白)
        val height = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)*pd.husenNum +
                resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)*2
        var image= findViewById<ImageView>(R.id.edit_fontcolor_bg)
        var layoutParams = FrameLayout.LayoutParams(width, height)
        image.layoutParams = layoutParams

        //valueViewを一旦不可視に
        val valueView = findViewById<FrameLayout>(R.id.valueView)
        valueView.visibility = View.INVISIBLE

        //DBから背景色リストを取得
        val sQLiteManager = SQLiteManager(getContext())
        // Same precondition as the first constructor: at least husenNum entries must come back for
        // this note.
        husenListBg = sQLiteManager.getHusenListBg(PropertyDirector.getInstance(getContext()).noteId)

        //指定数だけ、背景色を作成、添付
        val layoutWidth = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_WIDTH)
        val layoutHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)
        for(i in 0..pd.husenNum-1){
            var fontColorView = View(getContext())

            val layoutParamsFontColor = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
            fontColorView.layoutParams = layoutParamsFontColor
            if(husenListBg[i].bg_type == "color") {
                fontColorView.backgroundColor = husenListBg[i].bg_no
            } else {
                fontColorView.backgroundDrawable = createBitmpForHusenColor(husenListBg[i].bg_type,husenListBg[i].bg_name,layoutWidth,layoutHeight)
            }
            val fontColorLayout = findViewById<LinearLayout>(R.id.edit_fontcolor_layout)
            fontColorLayout.addView(fontColorView)
        }

        //選択中の位置を取得し、BroadCastReceiverに転送
        this.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean{
                var x = event!!.x
                var y = event.y
                var dpPadding = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)
                var dpHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)

                var valueView = findViewById<FrameLayout>(R.id.valueView)

                when(event.action){
                    MotionEvent.ACTION_DOWN ->{
                        //背景色エリア内をタッチした場合
                        val colorBack= findViewById<ImageView>(R.id.edit_fontcolor_bg)
                        // Same hit test as the first constructor: right of the image's left edge
                        // and inside the padded band of list rows.
                        if (colorBack.x < x && dpPadding < y && y < dpPadding + dpHeight * husenListBg.size) {
                            //選択エリア項目を計算
                            val selectedArea = ((y - dpPadding) / dpHeight).toInt()
                            broadcastSelectedInfo(selectedArea)
                            //選択エリアでの背景サンプル表示と表示色変更
                            setPreviewColor(y - CommonUtil.dp2px(getContext(),20), selectedArea)
                            //valueViewを可視に
                            valueView.visibility = View.VISIBLE
                        } else {
                            return false
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        valueView.visibility = View.INVISIBLE
                    }
                    MotionEvent.ACTION_MOVE -> {
                        //背景色エリア内をタッチした場合
                        if (dpPadding < y && y < dpPadding + dpHeight * husenListBg.size) {
                            //選択エリア項目を計算
                            val selectedArea = ((y - dpPadding) / dpHeight).toInt()
                            broadcastSelectedInfo(selectedArea)
                            setPreviewColor(y - CommonUtil.dp2px(getContext(),20), selectedArea)
                            valueView.visibility = View.VISIBLE
                        } else {
                            return false
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        valueView.visibility = View.INVISIBLE
                        return true
                    }
                }
                return true
            }

        })
    }

    /**
     * The three-argument form passes defStyleAttr on to FrameLayout and then repeats the same
     * inflation, row building and touch listener.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr){

        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.edit_husenmenu_view, this)

        val pd = PropertyDirector.getInstance(getContext())

        //親View(this)のレイアウトを変更
        val width  = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_BG_WIDTH)
        //項目高さ*付箋数 + 余白*2 (上端余白、下端余白)
        val height = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)*pd.husenNum +
                resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)*2
        var image= findViewById<ImageView>(R.id.edit_fontcolor_bg)
        var layoutParams = FrameLayout.LayoutParams(width, height)
        image.layoutParams = layoutParams

        //valueViewを一旦不可視に
        val valueView = findViewById<FrameLayout>(R.id.valueView)
        valueView.visibility = View.INVISIBLE

        //DBから背景色リストを取得
        val sQLiteManager = SQLiteManager(getContext())
        // Loaded from the database each time this constructor runs, for the current noteId.
        husenListBg = sQLiteManager.getHusenListBg(PropertyDirector.getInstance(getContext()).noteId)

        //指定数だけ、背景色を作成、添付
        val layoutWidth = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_WIDTH)
        val layoutHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)
        for(i in 0..pd.husenNum-1){
            var fontColorView = View(getContext())

            val layoutParamsFontColor = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
            fontColorView.layoutParams = layoutParamsFontColor
            if(husenListBg[i].bg_type == "color") {
                fontColorView.backgroundColor = husenListBg[i].bg_no
            } else {
                fontColorView.backgroundDrawable = createBitmpForHusenColor(husenListBg[i].bg_type,husenListBg[i].bg_name,layoutWidth,layoutHeight)
            }
            val fontColorLayout = findViewById<LinearLayout>(R.id.edit_fontcolor_layout)
            fontColorLayout.addView(fontColorView)
        }

        //選択中の位置を取得し、BroadCastReceiverに転送
        this.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean{
                var x = event!!.x
                var y = event.y
                var dpPadding = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_PADDING)
                var dpHeight = resources.getDimensionPixelSize(R.dimen.FONT_COLOR_HEIGHT)

                var valueView = findViewById<FrameLayout>(R.id.valueView)

                when(event.action){
                    MotionEvent.ACTION_DOWN ->{
                        //背景色エリア内をタッチした場合
                        val colorBack= findViewById<ImageView>(R.id.edit_fontcolor_bg)
                        // Same band and column test as the other constructors before a row index
                        // is computed.
                        if (colorBack.x < x && dpPadding < y && y < dpPadding + dpHeight * husenListBg.size) {
                            //選択エリア項目を計算
                            val selectedArea = ((y - dpPadding) / dpHeight).toInt()
                            broadcastSelectedInfo(selectedArea)
                            //選択エリアでの背景サンプル表示と表示色変更
                            setPreviewColor(y - CommonUtil.dp2px(getContext(),20), selectedArea)
                            //valueViewを可視に
                            valueView.visibility = View.VISIBLE
                        } else {
                            return false
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        valueView.visibility = View.INVISIBLE
                    }
                    MotionEvent.ACTION_MOVE -> {
                        //背景色エリア内をタッチした場合
                        if (dpPadding < y && y < dpPadding + dpHeight * husenListBg.size) {
                            //選択エリア項目を計算
                            val selectedArea = ((y - dpPadding) / dpHeight).toInt()
                            broadcastSelectedInfo(selectedArea)
                            setPreviewColor(y - CommonUtil.dp2px(getContext(),20), selectedArea)
                            valueView.visibility = View.VISIBLE
                        } else {
                            return false
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        valueView.visibility = View.INVISIBLE
                        return true
                    }
                }
                return true
            }

        })
    }

   /**
    * Builds a transparent bitmap whose size is the doubled HUSEN_LIST_SHADOW dimensions, covers it
    * with repeated copies of the entry's source image, and returns it as a drawable; it is used
    * for both the strip rows and the preview swatch.
    */
   fun createBitmpForHusenColor(bgType: String, bgName: String, canvasWidth: Int, canvasHeight: Int): BitmapDrawable{
       //パディング、マージンの無いドローアブルを作成し、Bitmapへ
       //まず背景サイズでBitmapを作り、Drawableをその上に複数描画
       val width = resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_WIDTH)*2
       // Both sides are twice the shadow dimension, so the result has a fixed size whatever the
       // caller's row size.
       val height = resources.getDimensionPixelSize(R.dimen.HUSEN_LIST_SHADOW_HEIGHT)*2
       // ARGB_8888 starts fully transparent, so any area the tiles do not reach stays clear.
       val colorPreview = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888)
       val canvas = Canvas(colorPreview)

       //Drawableを作成
       val bitmap: Bitmap
       val ratio: Float
       // "user" entries come from a file saved in app storage; any other type is looked up as a
       // packaged drawable resource.
       if(bgType == "user"){
           //ユーザーの場合、Dir取得
           val files = getContext().getFilesDir()
           // The file is kept under the name the canvas strip and headers look it up by
           // (user/<name>@2x.jpg), under the app's files dir.
           val fileName = HusenBgData(bgType, 0, bgName).getBgFileName()
           // The saved file is read from the image/canvas/husen/img folder inside the app's files
           // directory.
           val  path = files.getPath() + "/image/canvas/husen/img/" + fileName
           //保存形式は指定しているので、ここでは補完しない
           val file = File(path)
           // use closes the stream after decoding; if the file is missing, FileInputStream throws
           // FileNotFoundException and the view cannot build this row.
           bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
           // A bitmap decoded from a stream is not density-scaled, so the tile size is multiplied
           // by the screen density here.
           ratio = CommonUtil.getDensity(this.context)
       } else {
           //ドローユーアブルIDを取得
           val husenImgId = getContext().resources.getIdentifier(bgName, "drawable", getContext().packageName)
           bitmap = BitmapFactory.decodeResource(resources, husenImgId)
           // decodeResource already scales the bitmap for the screen density, so no extra ratio is
           // applied.
           ratio = 1F
       }
       // Example: a 30x30 user image at density 2.0 becomes a 60x60 tile.
       val bitHeight = (bitmap.height*ratio).toInt()
       val bitWidth = (bitmap.width*ratio).toInt()
       val drawable = BitmapDrawable(resources, bitmap)
       // Tiling example: width 200 and bitWidth 60 give i = 0, 60, 120, 180; the last tile spans
       // 180 to 240, and the part past 200 is cut off at the bitmap edge. A tile size of 0 would
       // make step throw IllegalArgumentException.
       for(i in 0..width step bitWidth){
           for(j in 0..height step bitHeight){
               // One drawable is reused, and only its bounds move for each tile.
               drawable.setBounds(i, j, i+bitWidth, j+bitHeight)
               drawable.draw(canvas)
           }
       }
       // The tiled bitmap becomes the returned drawable, so the caller's view shows the pattern
       // and not the single source image.
       return BitmapDrawable(getContext().resources, colorPreview)
   }

    /**
     * Sends the chosen entry's type, number and name to local receivers under
     * Config.FINISHED_CHANGE_HUSEN_COLOR; index must be a valid position in husenListBg.
     */
    fun broadcastSelectedInfo(index: Int){
        val intent = Intent()
        intent.putExtra("bg_type", husenListBg[index].bg_type)
        intent.putExtra("bg_no", husenListBg[index].bg_no)
        intent.putExtra("bg_name", husenListBg[index].bg_name)
        intent.action = Config.FINISHED_CHANGE_HUSEN_COLOR
        val lbm = LocalBroadcastManager.getInstance(getContext())
        // sendBroadcastSync runs every matching receiver before returning, so their work happens
        // on the touch event itself.
        lbm.sendBroadcastSync(intent)
    }

    /**
     * Moves the floating preview to posY and paints its swatch with the entry at colorIndex.
     */
    fun setPreviewColor(posY: Float, colorIndex:Int){
        var valueView = findViewById<FrameLayout>(R.id.valueView)
        // A negative position, which happens when the touch is within 20dp of the top, pins the
        // preview to the top edge.
        if(posY<0) {
            valueView.y = 0F
        } else {
            valueView.y = posY
        }
        val husenListBgDAO: HusenListDAO
        // An index at or past husenNum falls back to the list's last entry. Example: husenNum 8,
        // list size 10, index 9 uses entry 9; with a list of exactly 8 and index 8 it uses entry
        // 7.
        if (PropertyDirector.getInstance(getContext()).husenNum <= colorIndex ) {
            husenListBgDAO = husenListBg[husenListBg.size-1]
        } else {
            husenListBgDAO = husenListBg[colorIndex]
        }
        val valueViewColor = findViewById<View>(R.id.valueViewColor)
        if(husenListBgDAO.bg_type == "color") {
            // Solid entries reuse the same bg_no ARGB value that the strip row uses.
            valueViewColor.setBackgroundColor(husenListBgDAO.bg_no)
        } else {
            // The tiled bitmap is rebuilt on every call, and so on every MOVE that lands on a
            // pattern entry.
            valueViewColor.backgroundDrawable = createBitmpForHusenColor(husenListBgDAO.bg_type,husenListBgDAO.bg_name,CommonUtil.dp2px(context,54), CommonUtil.dp2px(context,30))
        }
    }

    /**
     * Returns the height set on the background image in the constructor: rows times row height
     * plus padding at the top and the bottom.
     */
    fun getBgHeight(): Int{
        var image= findViewById<ImageView>(R.id.edit_fontcolor_bg)
        return image.layoutParams.height
    }

}
