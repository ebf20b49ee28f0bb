/*
 * Adapts a fixed list of GomibakoDAO rows to a ListView, showing each row's text and nname. Every
 * view is filled straight from itemList by position, so the count, items and ids all follow that
 * list.
 */
package jp.velrilio.quickmemo.view.setting.gomibako

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.GomibakoDAO

class GomibakoListAdapter(val context: Context, var itemList: List<GomibakoDAO>) :BaseAdapter(){

    var husenId = -1

    val layoutInflater:LayoutInflater
    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses a recycled row when the ListView offers one and inflates a new one only
        // otherwise. Both fields are overwritten, so no stale text remains.
        val retView = convertView?: layoutInflater.inflate(R.layout.gomibakolist_layout,parent,false)
        val husen = retView.findViewById<TextView>(R.id.husenText)
        husen.text = getItem(position).text
        val noteName = retView.findViewById<TextView>(R.id.noteName)
        noteName.text = getItem(position).nname
        return retView
    }

    override fun getItem(position: Int): GomibakoDAO {
        return itemList[position]
    }

    /**
     * Ids are list positions, not serials, so they mean nothing once a new list is set.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemList.size
    }
}
