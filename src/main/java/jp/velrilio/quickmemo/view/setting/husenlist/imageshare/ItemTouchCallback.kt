/*
 * Movement flags allow one gesture, a left swipe, and only while the first toggle is selected.
 * While the row moves, onChildDraw turns the swipe distance into icon opacity and scale and slides
 * only the row's foreground. When a swipe completes, onSwiped asks for confirmation, and each path
 * ends in one of two ways. Either the row is put back with clearView and a rebind, or
 * deleteUserHusen removes the local rows by image path and reloads the list.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import org.jetbrains.anko.alert

/**
 * Swipe handling of HusenImageShareUserFragment's list, as in HusenImageShareActivity: a left swipe
 * on one of the user's own images (toggle0) deletes it, and an uploaded image is removed from the
 * server first.
 */
class ItemTouchCallback(val fragment: HusenImageShareUserFragment) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // With any other toggle selected 0 is returned, so those rows can be neither swiped nor
        // dragged.
        if (fragment.selectedToggleIndex == 0) {
            return makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT)
        }
        return 0
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // No drag direction is ever enabled, so this is never asked to move a row.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Position is captured now because the dialogs below act on it later.
        val position = viewHolder.adapterPosition

        val content = viewHolder as MyHusenListViewHolder
        // The icons go back to their resting look, since onChildDraw had set them from the swipe
        // distance.
        content.garbageImage.alpha = 0f
        content.uploadBtn.alpha = 1f

        // The local rows are deleted only when the server reports the image removed.
        when {
            fragment.adapter.itemList[position].uploaded -> {
                fragment.activity!!.alert(R.string.imageshareDeleteAlertMsg) {
                    isCancelable = false
                    negativeButton(android.R.string.cancel) {
                        // clearView undoes the translation applied in onChildDraw, and the rebind
                        // draws the row in place again.
                        getDefaultUIUtil().clearView(content.foregroundView)
                        fragment.adapter.notifyDataSetChanged()
                    }
                    positiveButton(android.R.string.ok) {
                        // The position captured before the dialog is used once unload answers, so
                        // the list must still hold the same rows then.
                        fragment.unload(position) { result: Boolean ->
                            if (result) {
                                deleteUserHusen(position)
                            } else {
                                // The image stays, so its swiped row comes back as on cancel.
                                getDefaultUIUtil().clearView(content.foregroundView)
                                fragment.adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }.show()
            }
            else -> {
                fragment.activity!!.alert(fragment.getString(R.string.deleteHusenAlertMsg)) {
                    isCancelable = false
                    negativeButton(android.R.string.cancel) {
                        getDefaultUIUtil().clearView(content.foregroundView)
                        fragment.adapter.notifyDataSetChanged()
                    }
                    positiveButton(android.R.string.ok) {
                        deleteUserHusen(position)
                    }
                }.show()
            }
        }
    }

    fun deleteUserHusen(position: Int) {
        // Both local tables are keyed by the image path; the list is then read again.
        SQLiteManager(fragment.context!!).deleteUserAddedHusen(fragment.adapter.itemList[position].path)
        // The path is read from the list again for each delete; both reads come before
        // updateDataSource replaces the list.
        SQLiteManager(fragment.context!!).deleteUserImageHusen(fragment.adapter.itemList[position].path)
        fragment.updateDataSource(fragment.toggle0.text.toString())
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val content = viewHolder as MyHusenListViewHolder

        // Icon opacity and scale follow the swipe distance over 100dp.
        content.garbageImage.alpha = -dX / CommonUtil.dp2px(fragment.context!!, 100)
        content.uploadBtn.alpha = 1 - (-dX / CommonUtil.dp2px(fragment.context!!, 100))

        val scaleValue = -dX / CommonUtil.dp2px(fragment.context!!, 100)
        // Scale stops at 1, so the icon never grows past its laid-out size, while the two alpha
        // values are not capped here.
        content.garbageImage.scaleX = if (scaleValue > 1) 1f else scaleValue
        content.garbageImage.scaleY = if (scaleValue > 1) 1f else scaleValue
        // Only the foreground layout is translated, leaving the garbage icon visible behind it.
        getDefaultUIUtil().onDraw(c, recyclerView, content.imageShareUserlistLayout, dX, dY, actionState, isCurrentlyActive)
    }
}
