/*
 * Shows a context menu overlay above a canvas. The caller first sets canvasView, contextMenuType
 * and selectedHusenSerial, plus touchPoint when the menu is for the background, and then calls
 * buildUI. buildUI fills a horizontal strip with buttons and adds to this view's own layer a copy
 * of every Husen on the canvas, each reloaded from SQLite. A button tap turns its name into a
 * kContextMenuSelectedItemType and reports it to the listener along with the target serials. A tap
 * anywhere else reports kNone instead. Both paths end in close, which removes the copies and takes
 * this view off its parent.
 */
package jp.velrilio.quickmemo.view.canvas

import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.children

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil

class ContextMenuView(context: Context) :
    LinearLayout(context), View.OnTouchListener {

    /**
     * Both must be set before buildUI runs. close also reads canvasView, and buildUI reads
     * touchPoint only for kBgContext.
     */
    lateinit var canvasView: CanvasView
    lateinit var touchPoint: Point
    enum class kContextMenuSelectedItemType {
        kNone,
        kPhoto,
        kPaste,
        kAlignCenter,
        kVAligh,
        kInsertPage,
        kDeletePage,
        kCopy,
        kAlignLeft,
        kMove,
        kShare
    }

    interface ContextMenuSelectedListener {
        fun onSelectedMenu(
            itemType: kContextMenuSelectedItemType,
            selectedHusenSerials: ArrayList<Int>
        )
    }

    var selectedType: kContextMenuSelectedItemType = kContextMenuSelectedItemType.kNone
    var contextMenuType: kContextMenuType = kContextMenuType.kHusenContext
    enum class kContextMenuType {
        kBgContext,
        kHusenContext
    }

    /**
     * Holds the Husen copies made by buildUI. getSelectedHusenSerials reads their selection, and
     * close removes them.
     */
    private var husens: ArrayList<Husen> = ArrayList<Husen>()
    /**
     * The value -1 means no husen was targeted when the menu opened.
     */
    var selectedHusenSerial: Int = -1
    var contextMenuSelectedListener: ContextMenuSelectedListener? = null

    init {
        setOnTouchListener(this)

        // レイヤー構成
        LayoutInflater.from(context).inflate(R.layout.contextmenuview_layout, this, true)
        // The strip height is MENU_HEIGHT, plus SAFEAREA_MARGIN when CommonUtil.needSafeArea() is
        // true.
        var layout = findViewById<HorizontalScrollView>(R.id.contextMenuBottomLayout)
        var params = layout.getLayoutParams()
        var height = context.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT)
        if(CommonUtil.needSafeArea()) {
            height = height + context.resources.getDimensionPixelSize(R.dimen.SAFEAREA_MARGIN)
        }
        params.height = height
        findViewById<HorizontalScrollView>(R.id.contextMenuBottomLayout).layoutParams = params
    }

    /**
     * Builds the drawable name from btnName, adding "_en" when the language is not Japanese. For
     * example, "context_copy" becomes "selector_context_copy_en". The click handler passes the
     * unsuffixed btnName, so invokeFunc always matches the plain names.
     */
    fun createContextBtn(btnName: String) : ImageButton{
        val btn = ImageButton(context)
        val pdirector = PropertyDirector.getInstance(context)
        var resStr = btnName
        resStr = "selector_" + resStr
        if (!pdirector.isLangJapanese) {
            resStr = resStr + "_en"
        }
        var resID = context.resources.getIdentifier(resStr, "drawable", context.packageName)
        btn.background = ContextCompat.getDrawable(context, resID)

        // layoutparamを作成
        var params: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        btn.layoutParams = params

        // ボタンのmarginを再設定
        params = btn.layoutParams as ViewGroup.MarginLayoutParams
        // Gives each button 10dp of margin on the left and right, 6dp on top and none at the
        // bottom.
        val buttonMargin = CommonUtil.dp2px(context, 10)
        val buttonMarginV = CommonUtil.dp2px(context, 6)
        params.setMargins(buttonMargin, buttonMarginV, CommonUtil.dp2px(context, 10), 0)
        btn.layoutParams = params
        btn.setOnClickListener {
            invokeFunc(btnName)
        }

        return btn
    }

    fun buildUI() {
        // Paste goes in at index 1 only when serials have been copied. Insert page goes in just
        // before the last entry, so delete page stays last. With both added, the order is photo,
        // paste, center, alignv, insertpage, deletepage.
        var menuBtns = arrayListOf("context_photo", "context_center", "context_alignv", "context_deletepage")
        val pdirector = PropertyDirector.getInstance(context)
        if(pdirector.copiedHusenSerials.size > 0) {
            menuBtns.add(1, "context_paste")
        }
        val billingClientUtil = BillingClientUtil(context)
        if(billingClientUtil.isSubscribed()) {
            menuBtns.add(menuBtns.size - 1, "context_insertpage")
        }
        var husenMenuBtns = arrayListOf("context_copy", "context_align", "context_alignv", "context_move", "context_share")

        if(contextMenuType == kContextMenuType.kBgContext) {
            for(btnName in menuBtns) {
                val btn = createContextBtn(btnName)
                var menuBtnLayout = findViewById<LinearLayout>(R.id.contextMenuButtonLayout)
                menuBtnLayout.addView(btn)
            }
        }
        else {
            for(btnName in husenMenuBtns) {
                val btn = createContextBtn(btnName)
                var menuBtnLayout = findViewById<LinearLayout>(R.id.contextMenuButtonLayout)
                menuBtnLayout.addView(btn)
            }
        }
        // Each Husen on the canvas is rebuilt from its database row rather than reused, so this
        // layer draws its own copies.
        for(v in canvasView.children) {
            if (v is Husen) {
                val dbManager = SQLiteManager(context)
                // A serial with no database row is skipped. The repeat type and alarm time come
                // from the live view, not from the row.
                var buildParam = dbManager.getHusenWithSerial(v.serial) ?: continue
                buildParam.repeat_type = v.repeatType
                buildParam.alert_time = v.alarmTime
                val husen = Husen(context, buildParam)
                husen.isContextMode = true
                // Only the husen menu lets the copies be selected. The husen that opened the menu
                // starts out selected.
                if(contextMenuType == kContextMenuType.kHusenContext) {
                    husen.enableSelect = true
                }
                if(husen.serial == selectedHusenSerial) {
                    husen.selectHusen(true)
                }
                val husenLayer = findViewById<FrameLayout>(R.id.husenLayer)
                husenLayer.addView(husen)
                husens.add(husen)
            }
        }

        // タップしたポイントを表示する
        if(contextMenuType == kContextMenuType.kBgContext) {
            var view = findViewById<ImageView>(R.id.touchPointView)
            // Centres the marker on the tap point using its layout width and height. For example,
            // a width of 40 at x = 200 puts its left edge at 180. The halving is integer division.
            view.setX(touchPoint.x.toFloat() - (findViewById<ImageView>(R.id.touchPointView)).layoutParams.width / 2)
            view.setY(touchPoint.y.toFloat() - (findViewById<ImageView>(R.id.touchPointView)).layoutParams.height / 2)
            var touchPointView = findViewById<ImageView>(R.id.touchPointView)
            touchPointView.visibility = View.VISIBLE
        }
    }

    /**
     * Returns the serials of the selected copies, in the order they were added to the layer.
     */
    fun getSelectedHusenSerials() : ArrayList<Int> {
        var ary = ArrayList<Int>()
        for(husen in husens) {
            if(husen.isSelected) {
                ary.add(husen.serial)
            }
        }

        return ary
    }

    fun invokeFunc(funcName: String) {
        var funcType = kContextMenuSelectedItemType.kNone

        // A name not listed here leaves funcType as kNone.
        when(funcName) {
            "context_photo" -> {
                funcType = kContextMenuSelectedItemType.kPhoto
            }
            "context_paste" -> {
                funcType = kContextMenuSelectedItemType.kPaste
            }
            "context_center" -> {
                funcType = kContextMenuSelectedItemType.kAlignCenter
            }
            "context_alignv" -> {
                funcType = kContextMenuSelectedItemType.kVAligh
            }
            "context_insertpage" -> {
                funcType = kContextMenuSelectedItemType.kInsertPage
            }
            "context_deletepage" -> {
                funcType = kContextMenuSelectedItemType.kDeletePage
            }
            "context_copy" -> {
                funcType = kContextMenuSelectedItemType.kCopy
            }
            "context_align" -> {
                funcType = kContextMenuSelectedItemType.kAlignLeft
            }
            "context_move" -> {
                funcType = kContextMenuSelectedItemType.kMove
            }
            "context_share" -> {
                funcType = kContextMenuSelectedItemType.kShare
            }
        }

        var targetHusenSerials = getSelectedHusenSerials()
        // When no copy is selected, the menu falls back to the husen it was opened for, if there
        // is one.
        if(targetHusenSerials.size == 0 && selectedHusenSerial != -1) {
            targetHusenSerials = arrayListOf(selectedHusenSerial)
        }
        // The listener gets the result before close tears the view down.
        contextMenuSelectedListener?.onSelectedMenu(funcType, targetHusenSerials)
        close()

    }

    /**
     * Any ACTION_UP on the overlay outside a button dismisses the menu and reports kNone with
     * selectedHusenSerial, which may be -1. Returning true consumes every touch, so nothing passes
     * through to the canvas underneath.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if(event != null && event.action == MotionEvent.ACTION_UP) {
            var serials = arrayListOf(selectedHusenSerial)
            contextMenuSelectedListener?.onSelectedMenu(kContextMenuSelectedItemType.kNone, serials)
            close()
        }
        return true
    }

    /**
     * Calls finalizeHusen on each copy before removing it, then clears context mode on every Husen
     * on the canvas. The view must be attached to a ViewGroup parent, because it removes itself by
     * casting parent.
     */
    fun close() {
        for(husen in husens) {
            husen.finalizeHusen()
            val husenLayer = findViewById<FrameLayout>(R.id.husenLayer)
            husenLayer.removeView(husen)
        }
        for(v in canvasView.children) {
            if (v is Husen) {
                v.isContextMode = false
            }
        }
        (parent as ViewGroup).removeView(this)
    }
}
