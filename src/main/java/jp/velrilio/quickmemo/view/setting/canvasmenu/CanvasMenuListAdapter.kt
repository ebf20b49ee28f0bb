/*
 * Supplies the rows for the canvas menu choice list. Each row shows the entry's title string and
 * the mipmap named by its imageName. Row positions and item ids equal the itemList indexes, which
 * the activity relies on when it reads a tapped row.
 */
package jp.velrilio.quickmemo.view.setting.canvasmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import jp.velrilio.quickmemo.R

class CanvasMenuListAdapter(val context: Context, var itemList : List<CanvasMenuListData>) : BaseAdapter() {

    val layoutInflater : LayoutInflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var husenId = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertViewTemp = convertView
        // A recycled row is reused and only a missing one is inflated; text and icon are set every
        // time, so no old content shows.
        if (convertViewTemp == null) {
            convertViewTemp = layoutInflater.inflate(R.layout.canvasmenu_list_layout, parent, false)
        }
        (convertViewTemp?.findViewById(R.id.menuName) as TextView).text = context.getString(getItem(position).title)
        val imgId = context.getResources().getIdentifier(getItem(position).imageName, "mipmap", context.getPackageName())
        (convertViewTemp.findViewById(R.id.menuIcon) as ImageView).setImageResource(imgId)
        return convertViewTemp
    }

    override fun getItem(position: Int): CanvasMenuListData {
        return itemList[position]
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
