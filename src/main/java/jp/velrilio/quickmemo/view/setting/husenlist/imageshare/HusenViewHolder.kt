/*
 * Declares the ItemClickListener callback the image list adapter uses to report a tapped item and
 * its position.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class HusenViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    interface ItemClickListener{
        fun onItemClick(viewHolder: RecyclerView.ViewHolder, position: Int)
    }

}
