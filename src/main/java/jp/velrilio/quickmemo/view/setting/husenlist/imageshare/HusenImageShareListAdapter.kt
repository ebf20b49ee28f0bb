/*
 * Shows a list of sticky-note background images in one of two modes, chosen once by
 * selectedSegmentID: the user's own created images, or images shared by others. Both the layout
 * and the holder type come from that same ID, so the casts in onBindViewHolder match what
 * onCreateViewHolder made. Taps are caught by a raw touch listener and sent to itemClickListener
 * with the position the attached RecyclerView reports. Favorite buttons write to SQLiteManager,
 * and the first favorite of a given server_id also posts a vote request to the server. Upload and
 * unload work is handed to the activity, which gets results back through its request codes.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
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

import org.jetbrains.anko.alert

class HusenImageShareListAdapter(val activity: HusenImageShareActivity, val itemClickListener: HusenViewHolder.ItemClickListener, val itemList: ArrayList<UserHusenBgData>, val selectedSegmentID: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Set only while the adapter is attached. The touch listener needs it to turn a touched view
     * into a position; while it is null, taps are ignored.
     */
    var recyclerView: RecyclerView? = null

    val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var husenId: Int = -1

    /**
     * Appends to the list that getItemCount and binding read. It sends no change notification to
     * the RecyclerView itself.
     */
    fun add(addData: UserHusenBgData)
    {
        this.itemList.add(addData)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * The segment check here must agree with the one in onBindViewHolder, which casts the holder
     * to the type chosen below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        var view = if(selectedSegmentID == R.id.segmentCreated)
            LayoutInflater.from(activity).inflate(R.layout.myhusenimageshare_item_layout, parent, false)
        else
            LayoutInflater.from(activity).inflate(R.layout.husenimageshare_item_layout, parent, false)

        // The listener returns true for every event, so it consumes the whole touch sequence. Only
        // ACTION_UP raises a click, and each click wraps the view in a new HusenViewHolder.
        view.setOnTouchListener { v, event ->
            when(event.action)
            {
                MotionEvent.ACTION_UP -> {
                    recyclerView?.let {
                        itemClickListener.onItemClick(HusenViewHolder(v), it.getChildAdapterPosition(v))
                    }

                }
            }
            true
        }

        return if(selectedSegmentID == R.id.segmentCreated)
            CreatedHusenViewHolder(view)
        else
            SharedHusenViewHolder(view)
    }

    fun getItem(position: Int): UserHusenBgData
    {
        return itemList[position]
    }

    override fun getItemCount(): Int
    {
        return this.itemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // Created mode: the preview is locked and disabled so it only displays the image. The
        // button states come from the item's uploaded flag and from the local favorites table.
        if(selectedSegmentID == R.id.segmentCreated){
            var createdHolder = holder as CreatedHusenViewHolder

            val item = itemList[createdHolder.adapterPosition] ?: return

            // Disabling and locking the preview keeps it from taking edits inside the list.
            createdHolder.husen.isEnabled = false
            createdHolder.husen.setLock(true)
            createdHolder.husen.update(itemList[position].husenBgData)

            // アップロードボタンの設定
            createdHolder.uploadBtn.isSelected = itemList[position].uploaded

            // The upload button has three paths. If the item is already uploaded, a confirmation
            // dialog calls activity.unload. Otherwise, if the nickname is empty, the user is sent
            // to nickname registration first. Otherwise the upload screen opens with the image's
            // bgName.
            createdHolder.uploadBtn.setOnClickListener {
                if(holder.uploadBtn.isSelected){
                    activity.alert(R.string.imageshareUnloadAlertMsg){
                        negativeButton(android.R.string.cancel){ /* no action */ }
                        positiveButton(android.R.string.yes){
                            activity.unload(position){ }
                        }
                    }.show()
                }
                else if(PropertyDirector.getInstance(activity).nickname == ""){
                    activity.alert(R.string.imageShareRegisterNickname){
                        negativeButton(android.R.string.cancel){ /* no action */ }
                        positiveButton(android.R.string.yes){
                            val intent = Intent(activity, ImageShareNicknameActivity::class.java)
                            activity.startActivityForResult(intent, HusenImageShareActivity.REQUEST_CODE_REGIST_NICKNAME)
                        }
                    }.show()
                }
                else
                {
                    // 投線アップロード画面遷移
                    val intent = Intent(activity, ImageShareUploadActivity::class.java)
                    // The upload screen receives only the background name under the "bgName" key.
                    intent.putExtra("bgName", itemList[position].husenBgData.bgName)
                    activity.startActivityForResult(intent, HusenImageShareActivity.REQUEST_CODE_UPLOAD)
                }
            }

            // お気に入りボタンの設定
            createdHolder.favoriteBtn.isSelected = SQLiteManager(activity).isAddedImageHusen(getItem(position).husenBgData.bgName)
            // Toggles the favorite state. Removing deletes the bgName row. Adding inserts the
            // bgName and then checks server_id in a separate table, so the vote is sent only the
            // first time that image is favorited. Example: add, remove, add for server_id 42 sends
            // one request.
            createdHolder.favoriteBtn.setOnClickListener {
                if(holder.favoriteBtn.isSelected)
                {
                    Toast.makeText(activity, activity.getString(R.string.imageshareRemovedMsg), Toast.LENGTH_SHORT).show()
                    SQLiteManager(activity).deleteUserAddedHusen(getItem(position).husenBgData.bgName)
                }
                else
                {
                    Toast.makeText(activity, activity.getString(R.string.imageshareAddedMsg), Toast.LENGTH_SHORT).show()
                    SQLiteManager(activity).addUserAddedHusen(getItem(position).husenBgData.bgName)

                    if(!SQLiteManager(activity).addedUserImg(getItem(position).server_id))
                    {
                        SQLiteManager(activity).addUserImg(getItem(position).server_id)
                        sendDownloadInfo("voteForImage", getItem(position).server_id)
                    }
                }

                // The selected state is flipped after the database write instead of being read
                // back, so it depends on the previous state having matched the database.
                holder.favoriteBtn.isSelected = !holder.favoriteBtn.isSelected
            }

        }
        else{
            val sharedHolder = holder as SharedHusenViewHolder

            // Shared mode: the labels show the download count, the category name looked up from
            // categoryId, and the underlined creator name.
            val item = itemList[sharedHolder.adapterPosition] ?: return

            sharedHolder.downloadText.text = "DL: " + getItem(position).downloadNum
            sharedHolder.categoryText.text = "#" + PropertyDirector.getInstance(activity).categoryNameFromCategoryId(getItem(position).categoryId)
            sharedHolder.createrTextBtn.text = "by " + getItem(position).userName
            sharedHolder.createrTextBtn.paintFlags = sharedHolder.createrTextBtn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // Tapping the creator opens that user's images by passing the position captured when
            // the row was bound.
            sharedHolder.createrTextBtn.setOnClickListener {
                activity.showImageShareUserImageActivity(position)
            }

            sharedHolder.husen.isEnabled = false
            sharedHolder.husen.setLock(true)
            sharedHolder.husen.update(itemList[position].husenBgData)

            // お気に入りボタンの設定
            sharedHolder.favoriteBtn.isSelected = SQLiteManager(activity).isAddedImageHusen(getItem(position).husenBgData.bgName)
            // Same favorite logic as in created mode, including sending the vote only once for
            // each server_id.
            sharedHolder.favoriteBtn.setOnClickListener {
                if(holder.favoriteBtn.isSelected)
                {
                    Toast.makeText(activity, activity.getString(R.string.imageshareRemovedMsg), Toast.LENGTH_SHORT).show()
                    SQLiteManager(activity).deleteUserAddedHusen(getItem(position).husenBgData.bgName)
                }
                else
                {
                    Toast.makeText(activity, activity.getString(R.string.imageshareAddedMsg), Toast.LENGTH_SHORT).show()
                    SQLiteManager(activity).addUserAddedHusen(getItem(position).husenBgData.bgName)

                    if(!SQLiteManager(activity).addedUserImg(getItem(position).server_id))
                    {
                        SQLiteManager(activity).addUserImg(getItem(position).server_id)
                        sendDownloadInfo("voteForImage", getItem(position).server_id)
                    }
                }

                holder.favoriteBtn.isSelected = !holder.favoriteBtn.isSelected
            }
        }
    }

    /**
     * Sends a JSON request whose method field is callMethodName and whose params are the device
     * uuid and imageId, using Basic authorization. A new Moshi instance is built on every call.
     * The response, success or failure, is ignored, so the caller gets no result.
     */
    fun sendDownloadInfo(callMethodName: String, imageId: Int)
    {
        // リクエスト投函
        val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
        // KotlinJsonAdapterFactory lets Moshi serialize the Kotlin RequestDTO through reflection.
        val adapter = moshi.adapter<RequestDTO>(RequestDTO::class.java)

        val headers = HashMap<String, Any>()
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = "Basic " + Config.BASIC_IDPASS
        // Example: a call with ("voteForImage", 42) serializes method "voteForImage" and params
        // uuid and imageId 42.
        val dto = RequestDTO(method = callMethodName, params = hashMapOf("uuid" to PropertyDirector.getInstance(activity).uuid, "imageId" to imageId))

        // Fuel's responseString sends the request asynchronously. The empty handler is what
        // triggers the send.
        Fuel.post("https://memo-service.example/api/endpoint.php")
                .header(headers)
                .body(adapter.toJson(dto))
                .responseString { _, _, _ ->
                    // no action
                }
    }

}
