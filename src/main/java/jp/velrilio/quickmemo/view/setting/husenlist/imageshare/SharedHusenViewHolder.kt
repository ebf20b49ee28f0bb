/*
 * Extends HusenViewHolder for a shared husen row. It resolves the download count text, category
 * text, creator button, preview and favorite button once by id when the holder is constructed.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.view.canvas.Husen

class SharedHusenViewHolder(view: View) : HusenViewHolder(view){
    val downloadText: TextView = view.findViewById(R.id.downloadText)
    val categoryText: TextView = view.findViewById(R.id.categoryText)
    val createrTextBtn: Button = view.findViewById(R.id.createrTextBtn)
    val husen: Husen = view.findViewById(R.id.husen)
    val favoriteBtn: ImageButton = view.findViewById(R.id.favoriteBtn)
}
