/*
 * Binds each HusenImageCategoryData to a row that shows the category's name, with its file count
 * in parentheses when one was fetched, and reports taps to the fragment's listener. A single click
 * listener, created once, is shared by all rows. It finds the tapped row's data through the view
 * tag that onBindViewHolder sets, so the tag must be in place before a tap can reach it.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector

/**
 * listener may be null, in which case taps on rows do nothing.
 */
class HusenImageCategoryRecyclerViewAdapter(val context: Context,
    val categoryList: List<HusenImageCategoryData>,val listener: HusenImageCategoryFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<HusenImageCategoryRecyclerViewAdapter.ViewHolder>()  {



    private val mOnClickListener: View.OnClickListener

    init{
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as HusenImageCategoryData
            listener?.onListFragmentInteraction(item.categoryId)
        }
    }

    // ViewHolderインスタンスを作成
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder{
            val mInflater = LayoutInflater.from(parent.context)
            return ViewHolder(mInflater
                .inflate(R.layout.husenimage_fragment_category, parent, false))
    }


    // 表示の設定を行う
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val husenImageCategoryData = categoryList[position]
        // fileNum of -1 means the count was not requested
        if(husenImageCategoryData.fileNum != -1){
            // The name is followed by the count, e.g. fileNum 12 appends " (12)"; a count of 0
            // still appears as " (0)".
            holder.categoryName.text = PropertyDirector.getInstance(context).categoryNameFromCategoryId(husenImageCategoryData.categoryId)+" (${husenImageCategoryData.fileNum})"
        }else {
            holder.categoryName.text = PropertyDirector.getInstance(context)
                .categoryNameFromCategoryId(husenImageCategoryData.categoryId)
        }
        // The tag and listener are set on every bind because rows are recycled and would otherwise
        // still carry the data of an earlier position.
        with(holder.mView){
            tag = husenImageCategoryData
            setOnClickListener(mOnClickListener)
        }


    }


    override fun getItemCount() = categoryList.size

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView){
        val categoryName: TextView = mView.findViewById(R.id.categoryText)

        /**
         * Adds the shown category name to the default text, which helps when logging holders.
         */
        override fun toString(): String {
            return super.toString() + " '" + categoryName.text + "'"
        }
    }
}
