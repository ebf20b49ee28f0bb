/*
 * Holds the views of one sticky-note list row: a container, a Husen preview and three image
 * buttons, each found once by id when the holder is built. ItemClickListener lets the list report
 * the tapped holder together with its position.
 */
package jp.velrilio.quickmemo.view.setting.husenlist

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.view.canvas.Husen

class HusenListViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    interface ItemClickListener {
        fun onItemClick(viewHolder: HusenListViewHolder, position: Int)
    }

    val listLayout = view.findViewById(R.id.listLayout) as FrameLayout
    val husen = view.findViewById(R.id.husen) as Husen
    val favoriteBtn = view.findViewById(R.id.addHusenButton) as ImageButton
    val rightSideBtn = view.findViewById(R.id.rightSideBtn) as ImageButton
    val reportBtn = view.findViewById(R.id.reportBtn) as ImageButton
}
