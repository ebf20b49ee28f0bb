/*
 * Turns a list of TweetInfoDAO into rows showing each entry's formatted time and text. It reuses
 * recycled row views when the list passes them in, and item ids are just positions.
 */
package jp.velrilio.quickmemo.view.info

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.TweetInfoDAO
import jp.velrilio.quickmemo.util.DateUtil

class InfoListAdapter(val context: Context, var itemList: List<TweetInfoDAO>): BaseAdapter() {

    val layoutInflater: LayoutInflater
    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View?
        if(convertView == null){
            // attachToRoot is false because the list view attaches the row itself; a reused
            // convertView only has its two text fields rewritten.
            view = layoutInflater.inflate(R.layout.infolist_layout, parent, false)
        } else {
            view = convertView
        }
        // Only the time and the text are shown; title, version and the URLs are not used here.
        view!!.findViewById<TextView>(R.id.createTime).text = DateUtil.epoc2timerString(context, this.getItem(position).tweettime)
        view.findViewById<TextView>(R.id.tweetText).text = this.getItem(position).text
        return view
    }

    override fun getItem(position: Int): TweetInfoDAO {
        return this.itemList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they do not stay with an entry when itemList changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return this.itemList.size
    }
}
