/*
 * Looks up, once per row, the views of a created-husen list item by ID from the inflated layout,
 * so code that binds the row reaches them as fields instead of searching the view tree each time.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.view.canvas.Husen

class CreatedHusenViewHolder (view: View): HusenViewHolder(view){
    val imageShareUserlistLayout: FrameLayout = view.findViewById(R.id.imageShareUserlistLayout)
    val garbageImage : ImageView  = view.findViewById(R.id.garbageImage)
    val foregroundView = view.findViewById<FrameLayout>(R.id.foregroundView)
    val uploadBtn = view.findViewById<ImageButton>(R.id.uploadBtn)
    val husen = view.findViewById<Husen>(R.id.husen)
    val favoriteBtn = view.findViewById<ImageButton>(R.id.favoriteBtn)
}
