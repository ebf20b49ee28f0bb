/*
 * Holds one row of myhusenimageshare_item_layout, resolving each child view once by id.
 * MyHusenListAdapter can then bind the preview, add button and upload button on reuse without
 * looking them up again.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.view.canvas.Husen

class MyHusenListViewHolder(view: View) : RecyclerView.ViewHolder(view){
val imageShareUserlistLayout: FrameLayout = view.findViewById(R.id.imageShareUserlistLayout)
val garbageImage : ImageView = view.findViewById(R.id.garbageImage)
val foregroundView : FrameLayout = view.findViewById(R.id.foregroundView)

val uploadBtn : ImageButton = view.findViewById(R.id.uploadBtn)
val husen: Husen = view.findViewById(R.id.husen)
val addHusenButton: ImageButton = view.findViewById(R.id.addHusenButton)
}
