/*
 * A list adapter over SearchResultInfoDAO items, where each row shows the sticky-note text with
 * the note and category names beneath it. getView gets each row's data through getItem, so it
 * reads from whichever list setItemList last stored. Only the list reference is swapped, so the
 * ListView updates only after notifyDataSetChanged is called.
 */
package jp.velrilio.quickmemo.view.note

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import jp.velrilio.quickmemo.R

/**
 * 検索結果アダプタ
 */
class SearchResultAdapter(val context: Context, // コンテキスト
                          private var itemList: List<SearchResultInfoDAO> // アイテムリスト
): BaseAdapter() {
    // レイアウトインフレータを取得
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * 画面表示
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // ビューを受け取る
        var view = convertView

        // A recycled convertView is reused and only its texts are overwritten, which avoids
        // inflating a layout for every row.
        if (view == null) {
            // 受け取ったビューがnullなら新しくビューを生成
            view = layoutInflater.inflate(R.layout.searchlist_layout, parent, false)
        }

        val husenView = view!!.findViewById<TextView>(R.id.husenText)
        husenView.text = getItem(position).husenText

        val subTextView = view.findViewById<TextView>(R.id.subText)
        // For example, noteName "Work" and categoryName "Ideas" display as "Work (Ideas)".
        subTextView.text = getItem(position).noteName + " (" + getItem(position).categoryName + ")"

        // 生成したView（ビュー）を返す
        return view
    }

    /**
     * 指定位置のアイテムを返す
     */
    override fun getItem(position: Int): SearchResultInfoDAO {
        // アダプタが持つデータ（リスト）から、第一引数（position）番目のデータを取得
        return itemList[position]
    }

    /**
     * アイテムのカウント
     */
    override fun getCount(): Int {
        // このアダプタが持つデータ（リスト）のサイズを返す
        return itemList.size
    }

    /**
     * アイテムID
     */
    override fun getItemId(position: Int): Long {
        // The ID is just the position, so it does not follow an item once the list is replaced.
        return position.toLong()
    }

    /**
     * 表示するアイテムリストを差し替える
     */
    fun setItemList(itemList: List<SearchResultInfoDAO>) {
        // No notifyDataSetChanged is called here.
        this.itemList = itemList
    }

}
