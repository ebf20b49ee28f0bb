/*
 * Backs a RecyclerView list of sticky-note background items (UserHusenBgData) held in itemList.
 * Each row is inflated with a touch listener that reports a tap to itemClickListener, using the
 * RecyclerView the adapter is attached to for the position. onBindViewHolder shows each note
 * read-only and wires a favorite toggle stored through SQLiteManager. Depending on
 * selectedSegmentID, it then shows a drag handle (favorites) or a report button (share).
 * Favoriting and reporting also start HTTP requests through sendDownloadInfo and reportImage,
 * whose results are only logged or ignored.
 */
package jp.velrilio.quickmemo.view.setting.husenlist

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.UserHusenBgData

import org.jetbrains.anko.alert

class HusenListAdapter(val activity: HusenListActivity,
                       val itemClickListener: HusenListViewHolder.ItemClickListener,
                       val itemList: ArrayList<UserHusenBgData>,
                       val selectedSegmentID: Int
): RecyclerView.Adapter<HusenListViewHolder>() {

    val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var husenId: Int = -1

    /**
     * Set only while the adapter is attached; the row touch listener needs it to resolve a
     * position, and taps are dropped once it is null after detach.
     */
    var recyclerView: RecyclerView? = null

    /**
     * Appends without any notify call, so the list only shows the new item after the caller
     * notifies the adapter or it rebinds.
     */
    fun add(addData: UserHusenBgData) {
        itemList.add(addData)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HusenListViewHolder {

        val view = LayoutInflater.from(activity).inflate(R.layout.husenlist_item_layout, parent, false)
        // Returning true consumes every event, so the row's own click handling never runs; only
        // ACTION_UP reports a tap, once per release.
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                recyclerView?.let {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a view
                    // being removed, and the listener receives it unchanged.
                    itemClickListener.onItemClick(HusenListViewHolder(v), it.getChildAdapterPosition(v))
                }
            }
            true
        }

        return HusenListViewHolder(view)
    }

    fun getItem(position: Int): UserHusenBgData{
        return itemList[position]
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: HusenListViewHolder, position: Int) {

        val clickedItem = itemList[holder.adapterPosition]

        if (clickedItem != null) {

            // お気に入りボタン
            holder.favoriteBtn.let {
                // The heart's selected state mirrors whether this bgName is stored as a user-added
                // note in the database.
                it.isSelected = SQLiteManager(activity).isAddedImageHusen(getItem(position).husenBgData.bgName)
                // Unfavoriting only deletes the name. Favoriting adds it and votes once per
                // server_id. Example: favoriting the item with server_id 42 for the first time
                // records 42 and sends "voteForImage" with 42. Unfavoriting and favoriting it
                // again finds 42 already registered, so no second vote is sent.
                holder.favoriteBtn.setOnClickListener {
                    if (holder.favoriteBtn.isSelected) {
                        Toast.makeText(activity, activity.getString(R.string.imageshareRemovedMsg), Toast.LENGTH_SHORT).show()
                        SQLiteManager(activity).deleteUserAddedHusen(getItem(position).husenBgData.bgName)
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.imageshareAddedMsg), Toast.LENGTH_SHORT).show()
                        SQLiteManager(activity).addUserAddedHusen(getItem(position).husenBgData.bgName)
                        val registered = SQLiteManager(activity).addedUserImg(getItem(position).server_id)
                        if (!registered) {
                            SQLiteManager(activity).addUserImg(getItem(position).server_id)
                            sendDownloadInfo("voteForImage", getItem(position).server_id)
                        }
                    }
                    // Flipped after the database change so the button matches the newly stored
                    // state.
                    holder.favoriteBtn.isSelected = !holder.favoriteBtn.isSelected
                }
            }

            // 便箋
            holder.let {
                // Disabled, locked and without a movement method, so the preview text cannot be
                // edited or scrolled inside the list.
                it.husen.isEnabled = false
                it.husen.isLock = true
                it.husen.textView.movementMethod = null
                it.husen.update(itemList[position].husenBgData)
            }

            // 各選択状態別のView
            when (selectedSegmentID) {
                // お気に入り選択時
                R.id.segmentFavorite -> {

                    holder.rightSideBtn.visibility = View.VISIBLE

                    // Acts only on ACTION_DOWN and returns false, so later events still reach the
                    // button.
                    holder.rightSideBtn.setOnTouchListener { v, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                // 押下時にクリックを通知してからドラッグを開始する
                                holder.rightSideBtn.performClick()
                                activity.startDragging(holder)
                            }
                        }
                        false
                    }

                    holder.reportBtn.visibility = View.INVISIBLE

                    // Returning here skips the shared hiding of both buttons at the end of the
                    // method.
                    return
                }
                // シェア選択時
                R.id.segmentShare -> {
                    holder.reportBtn.visibility = View.VISIBLE
                    // The file name is the second '/'-separated part of bgName; "share/abc.png"
                    // gives "abc.png". A bgName with no '/' splits into one element, and [1]
                    // throws.
                    val alreadyReported = PropertyDirector.getInstance(activity).reportedImageName.indexOf(itemList[position].husenBgData.bgName.split("/")[1]) != -1
                    if (alreadyReported) {
                        holder.reportBtn.isEnabled = false
                    } else {
                        // Captured so the dialog callback disables the same button view that was
                        // bound here.
                        val reportBtn = holder.reportBtn
                        holder.reportBtn.isEnabled = true
                        holder.reportBtn.setOnClickListener {
                            activity.alert(R.string.report_image, null, {
                                negativeButton(android.R.string.cancel, {  })
                                // On confirmation the button is disabled and the name is stored
                                // right away, before the server replies. The request's outcome
                                // only reaches the log.
                                positiveButton(android.R.string.yes, {
                                    val fileName = itemList[position].husenBgData.bgName.split("/")[1]
                                    reportImage(fileName)
                                    reportBtn.isEnabled = false
                                    PropertyDirector.getInstance(activity).reportedImageName = fileName
                                    activity.alert(R.string.reported, null, {
                                        positiveButton(android.R.string.ok, { })
                                    }).show()
                                })
                            }).show()
                        }
                    }
                    holder.rightSideBtn.visibility = View.INVISIBLE
                    return
                }
                else -> {}
            }

            // 非表示
            holder.reportBtn.visibility = View.INVISIBLE
            holder.rightSideBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * Posts the uuid and file name as form fields. On success it reads result.success from the
     * JSON reply and logs it; a reply without those keys throws inside the callback.
     */
    fun reportImage(fileName: String) {
        "https://quickmemo.example/reportimage.php".httpPost(listOf(
                "uuid" to PropertyDirector.getInstance(activity).uuid,
                "filename" to fileName)).responseJson { _, _, result ->
            if (result is Result.Success) {
                val success = result.value.obj().getJSONObject("result").getBoolean("success")
                Log.d("reportImage", "success: $success")
            } else if (result is Result.Failure) {
                Log.d("reportImage", "fail")
            }
        }
    }


    fun sendDownloadInfo(callMethodName:String, imageId: Int) {
        // KotlinJsonAdapterFactory lets Moshi serialize the Kotlin RequestDTO class by reflection;
        // a new Moshi instance is built on every call.
        val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

        val adapter = moshi.adapter(RequestDTO::class.java)
        // The JSON body is sent with a Basic authorization header built from Config.BASIC_IDPASS.
        val headers = hashMapOf(Pair("Content-Type", "application/json"), Pair("Authorization", "Basic " + Config.BASIC_IDPASS))

        // The request names the remote method and carries the device uuid and image id as params;
        // the response is discarded.
        val reqVoting = RequestDTO(method = callMethodName, params = hashMapOf("uuid" to PropertyDirector.getInstance(activity).uuid, "imageId" to imageId))

        Fuel.post("https://ws.example/quickmemo/ws/index.php")
                .header(headers)
                .body(adapter.toJson(reqVoting))
                .responseString { _, _, _ ->
                    //NO-OP
                }
    }

}
