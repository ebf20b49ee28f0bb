/*
 * A canvas container that loads or clears the Husen and PaintPartsView children for one page of
 * the current note. loadHusens reads both kinds from SQLite, skips the excluded ids, orders the
 * items and adds them, then reports the page as loaded to PropertyDirector. deleteAllHusens
 * removes those children and reports the page held in the page field as unloaded.
 */
package jp.velrilio.quickmemo.view.canvas

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil

import kotlinx.android.synthetic.main.canvasview_layout.view.*

class CanvasView(val activity: AppCompatActivity) : FrameLayout(activity) {

    // -1 until a caller sets it. deleteAllHusens reports this field as unloaded, while loadHusens
    // uses its own argument and leaves this field unchanged.
    var page: Int = -1

    init {
        LayoutInflater.from(activity).inflate(R.layout.canvasview_layout, this, true)

        // The garbage area matches MENU_HEIGHT, with 40dp added when CommonUtil.needSafeArea()
        // reports true.
        val layoutParams = garbageAreaView.layoutParams
        if (CommonUtil.needSafeArea()) {
            layoutParams.height = activity.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT) + CommonUtil.dp2px(activity, 40)
        } else {
            layoutParams.height = activity.resources.getDimensionPixelSize(R.dimen.MENU_HEIGHT)
        }
        garbageAreaView.layoutParams = layoutParams
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun deleteAllHusens() {
        // Children are collected first and removed afterwards, so the child sequence is not
        // modified while it is being iterated.
        val removeChildren = mutableListOf<View>()
        children.forEach {
            if (it is Husen) {
                it.finalizeHusen()
                removeChildren.add(it)
            } else if (it is PaintPartsView) {
                removeChildren.add(it)
            }
        }

        removeChildren.forEach {
            removeView(it)
        }
        removeChildren.removeAll { true }

        val pd = PropertyDirector.getInstance(activity)
        pd.unloadedAtPage(page)
    }

    fun loadHusens(page: Int, exceptHusenId: Int, exceptImageId: Int) {
        val husenWaitList = mutableListOf<CanvasObject>()

        val pd = PropertyDirector.getInstance(activity)

        val husenDaos = SQLiteManager(activity).getHusenWithNoteId(pd.noteId, page)
        if (husenDaos.size > 0) {
            husenDaos.forEach {
                // return@forEach skips only this item, e.g. an exceptHusenId of 5 leaves out the
                // row whose serial is 5.
                if (it.serial == exceptHusenId) {
                    return@forEach
                }

                val husen = Husen(activity, it)
                val husenHeight = activity.resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)
                // Moves a husen up when its bottom edge would pass the background height, leaving
                // its bottom 4dp below that edge. E.g. bgHeight 1000, husen height 200, y 900 and
                // 4dp = 8px gives y = 1000 - 200 + 8 = 808.
                if (husen.y + husenHeight > CommonUtil.getBgHeight(activity)) {
                    husen.y = (CommonUtil.getBgHeight(activity) - husenHeight + CommonUtil.dp2px(activity, 4)).toFloat()
                }
                husenWaitList.add(husen)
            }
        }

        val photoDaos = SQLiteManager(activity).getPhotoWithNoteId(pd.noteId, page)
        photoDaos.forEach {
            if (it.photo_id == exceptImageId) {
                return@forEach
            }
            husenWaitList.add(PaintPartsView(activity, it))
        }

        // Add views in order of depthUpdateTime
        if (husenWaitList.size > 0) {
            // sortBy is stable, so items with equal times keep their order, with husens before
            // photos. Smaller times are added first, and a FrameLayout draws later children on
            // top.
            husenWaitList.sortBy { it.depthUpdateTime }
        }
        husenWaitList.forEach {
            addView(it)
        }

        pd.loadedAtPage(page)

        husenWaitList.removeAll { true }
    }
}
