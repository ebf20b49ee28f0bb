/*
 * Binds a list of shared background images to rows, each showing a preview Husen, a download
 * count, a category tag and the creator name, plus a toggle button that adds the image to or
 * removes it from the user's local set. Row content comes from itemList. The toggle's selected
 * state is read from SQLiteManager each time a row is bound and written back on each click. The
 * first time a given image id is added, that id is recorded locally and sendDownloadInfo posts a
 * vote request to the server, so adding it again after a removal sends nothing.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.UserHusenBgData

class UserHusenListAdapter(val context: Context, var itemList: ArrayList<UserHusenBgData>) : BaseAdapter() {
    val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var husenId: Int = -1


    /**
     * Appends without calling notifyDataSetChanged, so the caller must trigger a refresh for the
     * new row to appear.
     */
    fun add(addData: UserHusenBgData) {
        itemList.add(addData)
    }

    override fun getItem(position: Int): UserHusenBgData {
        return itemList.get(position)
    }

    /**
     * Row position doubles as the id, so ids do not stay with an item when itemList is reordered
     * or changed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getCount(): Int {
        return itemList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row when one is given; every view below, including the click
        // listener, is reassigned so nothing from the previous row carries over.
        val convertView = convertView ?: layoutInflater.inflate(R.layout.husenimageshare_item_layout, parent, false)

        // Husen
        val husen = convertView.findViewById<Husen>(R.id.husen)
        // With isEnabled false, the preview does not take clicks inside the list row.
        husen.isEnabled = false
        husen.setLock(true)

        val husenBgData = getItem(position).husenBgData
        husen.update(husenBgData)

        // downloadText
        val downloadText = convertView.findViewById<TextView>(R.id.downloadText)
        downloadText.text = "DL: " + getItem(position).downloadNum

        // categoryText
        val categoryText= convertView.findViewById<TextView>(R.id.category_text)
        categoryText.text = "#" + PropertyDirector.getInstance(context).categoryNameFromCategoryId(getItem(position).categoryId)

        // Creater名
        val createrText = convertView.findViewById<Button>(R.id.createrTextBtn)
        createrText.text = "by " + getItem(position).userName

        val addHusenButton: ImageButton = convertView.findViewById(R.id.addHusenButton)
        // Selection mirrors whether the background name is already stored as added, so the icon
        // state survives scrolling and reopening the list.
        addHusenButton.isSelected = SQLiteManager(context).isAddedImageHusen(getItem(position).husenBgData.bgName)
        addHusenButton.setOnClickListener {
            val data = this.getItem(position)

            // isSelected is read before it is flipped at the end, so true here means the image was
            // added and this click removes it.
            if (addHusenButton.isSelected) {
                Toast.makeText(context, context.getString(R.string.imageshareRemovedMsg), Toast.LENGTH_SHORT).show()
                SQLiteManager(context).deleteUserAddedHusen(blobFileName = data.husenBgData.bgName)
            } else {

                Toast.makeText(context, context.getString(R.string.imageshareAddedMsg), Toast.LENGTH_SHORT).show()
                SQLiteManager(context).addUserAddedHusen(blobFileName = data.husenBgData.bgName)

                // addedUserImg checks the image id rather than the background name, so removing
                // and re-adding the same image sends the vote only once.
                if (!SQLiteManager(context).addedUserImg(data.id)) {
                    SQLiteManager(context).addUserImg(data.id)
                    sendDownloadInfo("voteForImage", getItem(position).id)
                }

            }
            addHusenButton.isSelected = !addHusenButton.isSelected
        }
        return convertView
    }

    /**
     * サーバへダウンロードが発生した画像を教える
     */
    fun sendDownloadInfo(callMethodName: String, imageId: Int) {
        // Serialises a RequestDTO whose method names the server call and whose params carry this
        // install's uuid and the image id, for example method "voteForImage" with imageId 42.
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(RequestDTO::class.java)

        val headerKeyValueSet = hashMapOf(
            Pair("Content-Type", "application/json"),
            Pair("Authorization", "Basic " + Config.BASIC_IDPASS))
        val params = hashMapOf(
            Pair("uuid", PropertyDirector.getInstance(context).uuid),
            Pair("imageId", imageId))
        val data = RequestDTO(method = callMethodName, params = params)

        // Fuel sends the request asynchronously, so the click handler returns before the server
        // replies, and the callback discards the reply.
        Fuel.post("https://api.example/ws/index.php")
            .header(headerKeyValueSet)
            .body(adapter.toJson(data))
            .responseString {
                    _, _, _ ->
            }
    }
}
