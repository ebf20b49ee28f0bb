/*
 * Shows a note's saved versions as a list, with a fixed "- ORIGINAL -" row at position 0 ahead of
 * one row per HusenLogDAO, so adapter position n maps to itemList[n - 1]. Each row built in
 * onCreateViewHolder gets a touch listener. The listener uses the attached RecyclerView to find
 * the tapped position, records it in selectedItemIndex and reports it to itemClickListener.
 * onBindViewHolder reads selectedItemIndex to show the check mark and clears swipe state left on
 * recycled rows.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.HusenLogDAO
import jp.velrilio.quickmemo.util.DateUtil
import org.jetbrains.anko.textColor

class HusenLogListAdapter(
    val context: Context,
    val itemClickListener: HusenLogListHolder.ItemClickListener,
    var itemList: ArrayList<HusenLogDAO>
) : RecyclerView.Adapter<HusenLogListHolder>() {

    /**
     * Adapter position of the chosen row, 0 being the original; it is only read when a row is
     * bound, so the check mark moves on the next bind.
     */
    var selectedItemIndex = 0
    /**
     * Held only while the adapter is attached, because the touch listener needs it to turn a row
     * view into its adapter position; once detached, taps do nothing.
     */
    var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HusenLogListHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.husenloglist_layout, parent, false)
        // Returns true for every event, so the row consumes all of its touches and acts only on
        // ACTION_UP.
        view.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                recyclerView?.apply {
                    // A row being removed, or not laid out since a change, has no position; the
                    // tap is ignored.
                    if (getChildAdapterPosition(view) == RecyclerView.NO_POSITION) return@setOnTouchListener true
                    // Position 0 is the original entry and has no log item.
                    val husenLogDAO: HusenLogDAO? = if (getChildAdapterPosition(view) != 0) {
                        itemList[getChildAdapterPosition(view) - 1]
                    } else {
                        null
                    }

                    selectedItemIndex = getChildAdapterPosition(view)
                    itemClickListener.onItemClick(
                        HusenLogListHolder(view),
                        getChildAdapterPosition(view),
                        husenLogDAO
                    )
                }
            }
            return@setOnTouchListener true
        }
        return HusenLogListHolder(view)
    }

    override fun getItemCount(): Int {
        // One extra row for the original entry, so an empty list still shows one row.
        return itemList.count() + 1
    }

    override fun onBindViewHolder(holder: HusenLogListHolder, position: Int) {
        if (position == 0) {
            holder.editNoteName.text = "- ORIGINAL -"
            holder.editNoteName.textColor = Color.argb(255, 255, 128, 0)
        } else {
            holder.editNoteName.text =
                "[" + "v." + position + "]" + "  " + DateUtil.epoc2timerString(
                    context,
                    itemList[position - 1].create_time
                )
            holder.editNoteName.textColor = Color.DKGRAY
        }

        if (position == selectedItemIndex) {
            holder.checkedImage.visibility = View.VISIBLE
        } else {
            holder.checkedImage.visibility = View.INVISIBLE
        }

        holder.garbageImage.alpha = 0f

        // Resets the offset a swipe left on the foreground view, so a recycled row does not come
        // back half swiped; the garbage icon is hidden above for the same reason.
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(holder.foregroundView)
    }

}
