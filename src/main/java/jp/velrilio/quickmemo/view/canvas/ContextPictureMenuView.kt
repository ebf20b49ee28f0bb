/*
 * Shows an overlay with a bottom bar of move and share buttons for one photo that is selected on a
 * canvas. The caller sets canvasView and selectedPhotoID and then calls buildUI. buildUI adds the
 * buttons, marks the matching child of canvasView as being in context mode, and adds a copy built
 * from the photo's database row to the overlay's own layer. A button tap, or a finger lifted on
 * the overlay, reports a type and the photo ID to the listener. close then clears the original's
 * context mode and detaches the overlay.
 */
package jp.velrilio.quickmemo.view.canvas

import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserPhotoDAO
import jp.velrilio.quickmemo.util.CommonUtil

class ContextPictureMenuView : LinearLayout, View.OnTouchListener{
    val activity: AppCompatActivity
    lateinit var canvasView: CanvasView
    var contextPictureMenuSelectedListener: ContextPictureMenuSelectedListener? = null
    lateinit var touchPoint: Point
    /**
     * This is set only when buildUI finds a child of canvasView whose photoId matches, and close
     * reads it, so close must not run before such a match.
     */
    lateinit var originalPaintParts: PaintPartsView
    var selectedType: kContextPictureMenuSelectedItemType = kContextPictureMenuSelectedItemType.kNone
    private var pictures = ArrayList<PaintPartsView>()
    /**
     * Stays -1 until the caller sets it, and it must be set before buildUI, which uses it both to
     * find the canvas child and to query the photo row.
     */
    var selectedPhotoID = -1

    // 選択された象の種別
    enum class kContextPictureMenuSelectedItemType {
        kNone, kPictureCopy, kPictureMove, kPictureShare
    }


    /**
     * Receives kNone when the overlay is dismissed by touch, and otherwise the type mapped from
     * the tapped button, always with a one-element list holding selectedPhotoID.
     */
    interface ContextPictureMenuSelectedListener {
        fun onSelectedMenu(itemType: kContextPictureMenuSelectedItemType, selectedPicturePhotoIDs: ArrayList<Int>)
    }

    constructor(ctx: AppCompatActivity) : super(ctx) {
        activity = ctx
        setOnTouchListener(this)
        LayoutInflater.from(context).inflate(R.layout.contextmenuview_layout, this, true)

        val coordinateLayout = findViewById<HorizontalScrollView>(R.id.contextMenuBottomLayout)

        // コーディネートの高さ設定
        val params1 = coordinateLayout.layoutParams
        // The bottom scroll bar is MENU_HEIGHT tall, plus SAFEAREA_MARGIN when
        // CommonUtil.needSafeArea() says so.
        params1.height = context.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT)

        // navigation barの高さを考慮
        if(CommonUtil.needSafeArea()) {
            params1.height += context.resources.getDimensionPixelSize(R.dimen.SAFEAREA_MARGIN)
        }
        coordinateLayout.layoutParams = params1

    }

    fun createContextBtn(btnName: String): ImageButton {
        val btn = ImageButton(context)
        val isJapaneseLang = PropertyDirector.getInstance(context).isLangJapanese

        // Btn名
        var btnResPlaneName = "selector_$btnName"
        if(!isJapaneseLang) {
            btnResPlaneName += "_en"
        }
        var identifer = context.resources.getIdentifier(btnResPlaneName,
                "drawable", context.packageName)
        btn.background = ContextCompat.getDrawable(context, identifer)
        // Inside a LinearLayout subclass, LayoutParams is LinearLayout.LayoutParams, a
        // MarginLayoutParams, so the cast on the next line succeeds.
        btn.layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        val param = btn.layoutParams as ViewGroup.MarginLayoutParams
        // Adds 10dp on the left and right and 6dp on top, with no bottom margin.
        param.setMargins(CommonUtil.dp2px(context, 10), CommonUtil.dp2px(context, 6),
                CommonUtil.dp2px(context, 10), 0)
        btn.layoutParams = param
        btn.setOnClickListener(View.OnClickListener {
            invokeFunc(btnName)
        })
        return btn
    }

    // レイアウト構築
    fun buildUI() {

        // contextボタン追加
        val btnArray = listOf("context_move", "context_share")
        // The buttons are appended to contextMenuButtonLayout in list order, so move comes before
        // share.
        btnArray.forEach { btnName ->
            val ll = findViewById<LinearLayout>(R.id.contextMenuButtonLayout)
            ll.addView(createContextBtn(btnName))
        }

        // 選択されたPaintParts
        for (child in canvasView.children) {
            if (child !is PaintPartsView) continue
            val paintParts = child
            // Only the first child with the matching photoId is marked, and children that are not
            // PaintPartsView are skipped.
            if(paintParts.photoId == selectedPhotoID) {
                paintParts.isContextMode = true
                originalPaintParts = paintParts
                break
            }
        }

        // 選択された分のPaintPartsをコピーし、移動する
        var dao = SQLiteManager(context)
        var photoRows = dao.getPhotoWithPhotoID(selectedPhotoID)

        // At least one row is expected, because an empty result makes indexing [0] throw.
        var userPhotoDAO = UserPhotoDAO(photoRows[0])
        var copyPaintParts = PaintPartsView(activity, userPhotoDAO)
        copyPaintParts.isContextMode = true
        // The copy goes into this overlay's husenLayer, while the original stays in canvasView
        // with context mode set until close.
        findViewById<FrameLayout>(R.id.husenLayer).addView(copyPaintParts)
        pictures.add(copyPaintParts)

    }

    // 選択されたpictureのphotoIDを取得する
    fun getSelectedPhotoIDs(): ArrayList<Int> {
        var res = ArrayList<Int>()
        res.add(selectedPhotoID)
        return res
    }

    fun invokeFunc(funcName: String) {
        // "context_copy" maps to kPictureMove as well, and any other name gives kNone.
        val type = when(funcName) {
            "context_move","context_copy" -> kContextPictureMenuSelectedItemType.kPictureMove
            "context_share" -> kContextPictureMenuSelectedItemType.kPictureShare
            else -> kContextPictureMenuSelectedItemType.kNone
        }
        // The listener runs before close, so the original is still in context mode and the overlay
        // is still attached during the callback.
        contextPictureMenuSelectedListener?.onSelectedMenu(type, getSelectedPhotoIDs())
        close()
    }


    /**
     * Registered on the overlay itself in the constructor. It returns true so the overlay consumes
     * touches that reach it, and on ACTION_UP it dismisses with kNone.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if(event?.action == MotionEvent.ACTION_UP) {
            contextPictureMenuSelectedListener?.onSelectedMenu(kContextPictureMenuSelectedItemType.kNone, arrayListOf(selectedPhotoID))
            close()
        }
        return true
    }

    // このModeを終了する
    fun close(){
        // The parent is cast to ViewGroup, so this needs the overlay to be attached to a parent.
        originalPaintParts.isContextMode = false
        (parent as ViewGroup).removeView(this)
    }
}
