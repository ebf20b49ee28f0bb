/*
 * Fills a grid with one photo-picker button followed by one sample-image button per entry in
 * itemList, so cell positions run one ahead of list indices. Each click reports the raw cell
 * position to the ItemClickListener, and the listener subtracts one to reach a list entry.
 */
package jp.velrilio.quickmemo.view.setting.bg

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton

import jp.velrilio.quickmemo.R

class BgImageGridViewAdapter(val context: Context,
                             val itemList: List<Int>,
                             val itemClickListener: ItemClickListener) : BaseAdapter() {

    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled cell when one is given; otherwise inflates without attaching, since
        // the grid adds the view itself.
        val view = convertView ?: layoutInflater.inflate(R.layout.bgselect_gridview_layout, parent, false)
        val imageBtn = view.findViewById<ImageButton>(R.id.bgImageButton)
        // The image is looked up by name at runtime; for example, with itemList 0..5, position 2
        // gives getItem 1 and so "bg1_sample", and a missing name yields id 0.
        val img: Int = if (position == 0) {
            context.resources.getIdentifier("photobgbtn", "mipmap", context.packageName)
        } else {
            context.resources.getIdentifier("bg${getItem(position)}_sample", "mipmap", context.packageName)
        }
        imageBtn.setImageResource(img)
        // The listener is set again on every bind, so a recycled button reports its current
        // position and not an old one.
        imageBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                itemClickListener.onItemClick(position)
            }
        })
        return view
    }

    override fun getItem(position: Int): Int? {
        // By cell position: the photo button's cell has no item.
        return if (position == 0) null else itemList[position - 1]
    }

    override fun getItemId(position: Int): Long {
        // By cell position, like getItem.
        return position.toLong()
    }

    override fun getCount(): Int {
        // One extra cell for the photo button, so an empty list still shows one cell and six items
        // give seven.
        return itemList.size + 1
    }

    interface ItemClickListener {
        fun onItemClick(index: Int)
    }
}
