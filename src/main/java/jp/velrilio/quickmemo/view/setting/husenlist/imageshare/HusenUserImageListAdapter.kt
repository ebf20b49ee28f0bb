/*
 * Binds a list of UserHusenBgData items to a RecyclerView as locked previews, each with a download
 * count, a category tag and a favorite button. A touch listener on each item view catches taps. It
 * looks up the position through the attached RecyclerView and passes the tap to the supplied
 * ItemClickListener. Favoriting stores the background name in SQLite. When addedUserImg reports
 * the server id as not yet recorded, favoriting also sends a voteForImage request through
 * sendDownloadInfo.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.github.kittinunf.fuel.Fuel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.UserHusenBgData

class HusenUserImageListAdapter(val context: Context,
                                val itemClickListener: HusenViewHolder.ItemClickListener,
                                val itemList: ArrayList<UserHusenBgData>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var husenId: Int = -1

    // 以下の2つのメソッドはこれをつけておいてちょんまげ
    var recyclerView: RecyclerView? = null

    fun add(addData: UserHusenBgData) {
        itemList.add(addData)
    }

    /**
     * Keeps the attached RecyclerView so the touch listener can turn a touched view into an
     * adapter position; after detach it is null and taps are no longer forwarded.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.husenimageshare_item_layout, parent, false)
        // Returning true consumes every touch event. Only ACTION_UP forwards a tap, and it passes
        // a new HusenViewHolder wrapping the touched view, not the holder returned below.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    recyclerView?.let {
                        // Upで起動してください
                        itemClickListener.onItemClick(HusenViewHolder(v), it.getChildAdapterPosition(v))
                    }
                }
            }
            true
        }
        return SharedHusenViewHolder(view)
    }

    fun getItem(position: Int): UserHusenBgData = itemList[position]

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SharedHusenViewHolder)
        if (itemList[holder.adapterPosition] == null) return
        holder.downloadText.text = "DL: " + getItem(position).downloadNum
        // The category id is turned into a display name through the PropertyDirector singleton and
        // shown after a leading #.
        holder.categoryText.text = "#" + PropertyDirector.getInstance(context).categoryNameFromCategoryId(getItem(position).categoryId)
        holder.createrTextBtn.visibility = View.INVISIBLE
        // Disabled and locked, the preview only renders husenBgData and cannot be edited from the
        // list.
        holder.husen.isEnabled = false
        holder.husen.setLock(true)
        holder.husen.update(itemList[position].husenBgData)
        // The favorite state is read from SQLite by background name on every bind, so a recycled
        // holder shows the stored state.
        holder.favoriteBtn.isSelected = SQLiteManager(context).isAddedImageHusen(getItem(position).husenBgData.bgName)
        // お気に入りが押された時の動作
        holder.favoriteBtn.setOnClickListener {
            // Selected before the tap means remove, otherwise add. The selection is flipped only
            // after the database call.
            if (holder.favoriteBtn.isSelected) {
                // お気に入りから消えた
                Toast.makeText(context, context.getString(R.string.imageshareRemovedMsg), Toast.LENGTH_SHORT).show()
                SQLiteManager(context).deleteUserAddedHusen(getItem(position).husenBgData.bgName)
            } else {
                //お気に入りに追加された
                Toast.makeText(context, context.getString(R.string.imageshareAddedMsg), Toast.LENGTH_SHORT).show()
                SQLiteManager(context).addUserAddedHusen(getItem(position).husenBgData.bgName)
                // For example, favoriting image 7 while addedUserImg(7) is false records 7 with
                // addUserImg, then sends voteForImage with imageId 7.
                val added = SQLiteManager(context).addedUserImg(getItem(position).server_id)
                // 既に投票済みであれば何もしないが、そうでないのなら、投票
                if (!added) {
                    SQLiteManager(context).addUserImg(getItem(position).server_id)
                    sendDownloadInfo("voteForImage", getItem(position).server_id) //おきにいりを送信する
                }
            }
            holder.favoriteBtn.isSelected = !holder.favoriteBtn.isSelected
        }
    }

    /**
     * Moshi serializes RequestDTO into a body with the method name and a params map of uuid and
     * imageId. The body is posted with Basic authorization built from Config. Fuel's
     * responseString runs asynchronously and the callback leaves the response unused.
     */
    fun sendDownloadInfo(callMethodName: String, imageId: Int) {
        val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val adapter = moshi.adapter(RequestDTO::class.java)
        //basic認証のidとpass
        val authText = Config.BASIC_IDPASS

        val header = hashMapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Basic " + authText)

        // リクエストの内容
        val requestDto = RequestDTO(method = callMethodName,
                params = hashMapOf("uuid" to PropertyDirector.getInstance(context).uuid,
                "imageId" to imageId))

        Fuel.post("https://api.example/quickmemo/ws/index.php").header(header)
                .body(adapter.toJson(requestDto))
                .responseString { request, response, result ->
                }
    }
}
