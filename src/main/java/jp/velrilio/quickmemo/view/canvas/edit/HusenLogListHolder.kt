/*
 * Holds the views of one saved-version row, looked up once per inflated row so binding does not
 * search again, and declares the callback that row taps report through.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.HusenLogDAO

class HusenLogListHolder(view: View) : RecyclerView.ViewHolder(view) {

    interface ItemClickListener {
        /**
         * position is the adapter position; husenLogDAO is null for position 0, the original
         * entry.
         */
        fun onItemClick(viewHolder: HusenLogListHolder, position: Int, husenLogDAO: HusenLogDAO?)
    }

    val editNoteName = view.findViewById<TextView>(R.id.editNoteName)
    val foregroundView = view.findViewById<FrameLayout>(R.id.foregroundView)
    val garbageImage = view.findViewById<ImageView>(R.id.garbageImage)
    val husenNotelistLayout = view.findViewById<FrameLayout>(R.id.husenNotelistLayout)
    val checkedImage = view.findViewById<ImageView>(R.id.checkedImage)
}
