/*
 * Shows the saved history entries of one sticky note, read from SQLite by its serial, as a
 * vertical list over the note being edited. The first adapter row is kept apart from the entries:
 * it cannot be swiped, and adapter positions run one ahead of indices into the adapter's itemList.
 * Swiping an entry left fades in a trash icon, deletes the entry from the database and then from
 * the list. Tapping a row moves a single check mark to it and passes the choice to the
 * EditHusenView, while the close button slides the view down, tells the listener and detaches the
 * view.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.HusenLogDAO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.EditHusenView

/**
 * 付箋の履歴を表示するログView。
 *
 * @property editHusenView 編集中の付箋Viewインスタンス。
 * @property serial 編集中の付箋のシリアルID。（付箋ログ取得用）
 * @property husenLogList 付箋ログのList。
 * @property listener このViewを閉じた時に呼ばれるリスナ。
 */
class EditHusenLogView(
    context: Context,
    val editHusenView: EditHusenView,
    val serial: Int
) : FrameLayout(context), HusenLogListHolder.ItemClickListener {

    interface LogViewCloseListener {
        fun onCloseEditHusenLogView()
    }
    /** このViewを閉じた時に呼ばれるリスナ。 */
    var listener: LogViewCloseListener? = null

    /**
     * The row that shows the check mark now; it stays null until the first tap, and while it is
     * null onItemClick rebinds row 0 instead of hiding a previous holder's check.
     */
    var selectedViewHolder: HusenLogListHolder? = null
    lateinit var husenLogList: RecyclerView
    lateinit var adapter: HusenLogListAdapter

    init {
        val layout = LayoutInflater.from(context).inflate(R.layout.edit_husenlog_view, this)
        husenLogList = layout.findViewById(R.id.husenLogList)

        husenLogList.setHasFixedSize(false)
        husenLogList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val itemTouchHelper =
            ItemTouchHelper(object: ItemTouchHelper.Callback() {
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Row 0 cannot be swiped (see getMovementFlags), so position is at least 1 and
                    // position - 1 is a valid itemList index; for example, swiping adapter row 3
                    // deletes itemList[2].
                    val position = viewHolder.adapterPosition
                    val holder = viewHolder as HusenLogListHolder
                    holder.garbageImage.alpha = 0f

                    val serial = adapter.itemList[position - 1].serial
                    val createTime = adapter.itemList[position - 1].create_time
                    // The database row, keyed by serial plus create_time, is deleted before the
                    // in-memory entry, and the adapter is told of the removal by adapter position,
                    // not by list index.
                    SQLiteManager(context).deleteAHusenLog(serial, createTime)

                    adapter.itemList.removeAt(position - 1)
                    adapter.notifyItemRemoved(position)
                }

                // Only left swipes are allowed, and none on adapter position 0; dragging is never
                // enabled, which matches onMove returning false.
                override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                    return if (viewHolder.adapterPosition == 0) {
                        0
                    } else {
                        ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT)
                    }
                }

                // Runs when the user lets go of a row. It animates the row's scale and alpha back
                // to 1 over 50 ms from whatever values they hold.
                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)

                    val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", viewHolder.itemView.scaleX, 1f)
                    val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", viewHolder.itemView.scaleY, 1f)
                    val alphaHolder = PropertyValuesHolder.ofFloat("alpha", viewHolder.itemView.alpha, 1f)
                    val animator = ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemView, scaleXHolder, scaleYHolder, alphaHolder).apply {
                        duration = 50
                    }
                    animator.start()
                }

                override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                    val holder = viewHolder as HusenLogListHolder
                    // The swipe distance sets the trash icon's alpha and scale, both -dX divided
                    // by 100dp in pixels, so halfway they are 0.5; past 100dp the scale stays at 1
                    // while the alpha keeps the raw ratio. Only the foreground view moves, so the
                    // icon behind it shows through.
                    if(dX < 0) {
                        // 左にスワイプしたとき
                        holder.garbageImage.alpha = -1 * dX / CommonUtil.dp2px(context, 100)

                        var scale = -1 * dX / CommonUtil.dp2px(context, 100)
                        scale = if(scale > 1f) 1f else scale
                        holder.garbageImage.scaleX = scale
                        holder.garbageImage.scaleY = scale

                        getDefaultUIUtil().onDraw(c, recyclerView, holder.foregroundView, dX, dY, actionState, isCurrentlyActive)
                    } else if (dX == 0f) {
                        // スワイプしていないとき
                        getDefaultUIUtil().onDraw(c, recyclerView, holder.husenNotelistLayout, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            })
        itemTouchHelper.attachToRecyclerView(husenLogList)
        husenLogList.addItemDecoration(itemTouchHelper)

        // The adapter gets this view as its click listener and the history rows read once here,
        // and later deletions change its itemList directly.
        adapter = HusenLogListAdapter(context, this, SQLiteManager(context).husenLog(serial))
        husenLogList.adapter = adapter

        /* 閉じるボタン设置 */
        layout.findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            // When no listener is set, the button does nothing, so a listener must be assigned
            // before the view can be closed.
            listener?.let { listener ->
                // A second tap would start a second close, whose end finds this view detached.
                it.isEnabled = false
                val screenHeight = CommonUtil.getScreenSize(context).height
                // The view slides from its current y to 40dp below the screen's vertical middle in
                // 200 ms; for example, on a 2000 px screen where 40dp is 80 px, it ends at y =
                // 1080.
                val endY = screenHeight / 2 + CommonUtil.dp2px(context, 40)
                val yHolder = PropertyValuesHolder.ofFloat("y", this.y, endY.toFloat())
                ObjectAnimator.ofPropertyValuesHolder(this, yHolder).apply {
                    duration = 200
                    addListener(object : Animator.AnimatorListener {
                        // The listener hears of the close before the view is removed, and the cast
                        // needs the view to still have a ViewGroup parent at that point.
                        override fun onAnimationEnd(animation: Animator?) {
                            listener.onCloseEditHusenLogView()
                            (this@EditHusenLogView.parent as ViewGroup).removeView(this@EditHusenLogView)
                        }
                        override fun onAnimationRepeat(animation: Animator?) {}
                        override fun onAnimationCancel(animation: Animator?) {}
                        override fun onAnimationStart(animation: Animator?) {}
                    })
                }.start()
            }
        }
    }

    override fun onItemClick(viewHolder: HusenLogListHolder, position: Int, husenLogDAO: HusenLogDAO?) {
        if(selectedViewHolder == null) {
            // With nothing selected yet, rebind the original entry's row (adapter position 0), laid
            // out or kept off screen, so it shows the check of the new selection. The payload keeps
            // the row's view, which may be the tapped one marked below.
            adapter.notifyItemChanged(0, "check")

        } else {
            // Only the previous holder's check is hidden, so at most one row shows the check at a
            // time.
            selectedViewHolder!!.checkedImage.visibility = View.INVISIBLE
        }

        selectedViewHolder = viewHolder
        viewHolder.checkedImage.visibility = View.VISIBLE
        // The call is forwarded after the check has moved, passing on the position and the entry,
        // which may be null.
        editHusenView.onItemClick(viewHolder, position, husenLogDAO)
    }
}
