/*
 * Lists the user's shared sticky-note images from the local SQLite database under two toggles: the
 * user's own images and the ones they added. It also starts picking and editing a new image,
 * removes an image on the server, and shows or hides a banner ad. onCreateView wires the views and
 * loads the first list. Each toggle tap calls selectedToggle, which calls updateDataSource, which
 * builds a fresh adapter. Results from the picker, editor, upload and nickname screens come back
 * through onActivityResult and usually reload the first list. unload reads the current adapter by
 * position and posts a delete request.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.Fuel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserImgHusenDAO
import jp.velrilio.quickmemo.util.BillingClientUtil
import org.jetbrains.anko.textColor

class HusenImageShareUserFragment : Fragment() {

    lateinit var myHusenSpinner: Spinner
    lateinit var nicknameBtn: Button
    lateinit var toggle0: Button
    lateinit var toggle1: Button
    /**
     * Written by selectedToggle: 0 while the first toggle is active, the other index otherwise.
     */
    var selectedToggleIndex = 0
    lateinit var husenListView: RecyclerView
    /**
     * Replaced on every updateDataSource call, so a position passed to unload always refers to the
     * list shown at that moment.
     */
    lateinit var adapter: MyHusenListAdapter
    lateinit var itemTouchHelper: ItemTouchHelper
    lateinit var adView: AdView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is not called and the menu is never inflated.
        setHasOptionsMenu(true)

        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = ""
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_husen_image_share_user, container, false)

        this.adView = rootView.findViewById(R.id.adView)
        // showAd touches adView, so adView must be assigned on the line above first.
        showAd(context!!)

        // 画像選択して投稿するボタンを押した時の処理
        val toolbar = activity!!.findViewById(R.id.toolbar) as Toolbar
        // The listener is set on the activity's toolbar. It returns true for every item, so any
        // toolbar menu click counts as consumed.
        toolbar.setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener {

            val itemId = it.itemId

            if (itemId == R.id.husenshare_act_action_library) {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }

                // The chosen content URI comes back to onActivityResult under REQUEST_CODE_GETIMG.
                startActivityForResult(intent, REQUEST_CODE_GETIMG)
            }

            true
        })


        nicknameBtn = rootView.findViewById(R.id.nicknameButton)

        // An empty nickname shows " - " as a placeholder. Otherwise the name is shown with a
        // leading space, as in onActivityResult.
        if (PropertyDirector.getInstance(context!!).nickname == "") {
            nicknameBtn.text = " - "
        } else {
            nicknameBtn.text = " ${PropertyDirector.getInstance(context!!).nickname}"
        }

        toggle0 = rootView.findViewById(R.id.toggle0)
        toggle1 = rootView.findViewById(R.id.toggle1)

        toggle0.text = context!!.getString(R.string.imageShareSegmentMy)
        toggle0.isSelected = true
        toggle0.textColor = activity!!.getColor(R.color.TOGGLE_SELECTED_ON)

        toggle1.text = context!!.getString(R.string.imageShareSegmentAdded)
        toggle1.textColor = activity!!.getColor(R.color.TOGGLE_SELECTED_OFF)


        toggle0.setOnClickListener {
            selectedToggle(0)
        }
        toggle1.setOnClickListener {
            selectedToggle(1)
        }

        husenListView = rootView.findViewById(R.id.husenListView)
        husenListView.setHasFixedSize(false)
        husenListView.layoutManager = LinearLayoutManager(context!!, LinearLayout.VERTICAL, false)

        // スワイプ処理
        itemTouchHelper = ItemTouchHelper(ItemTouchCallback(this))
        itemTouchHelper.attachToRecyclerView(husenListView)
        // ItemTouchHelper is itself an ItemDecoration, so it is added as one as well as being
        // attached.
        husenListView.addItemDecoration(itemTouchHelper)

        // リスト初期化
        updateDataSource(toggle0.text.toString())

        return rootView
    }


    /**
     * The active button is disabled, so tapping it again cannot trigger a reload, and the other
     * button is enabled. The button's label is passed on and is matched against the string
     * resources in updateDataSource.
     */
    fun selectedToggle(index: Int) {
        selectedToggleIndex = index
        if (index == 0) {
            toggle0.isEnabled = false
            toggle0.isSelected = true
            toggle0.textColor = activity!!.getColor(R.color.TOGGLE_SELECTED_ON)

            toggle1.isEnabled = true
            toggle1.isSelected = false
            toggle1.textColor = activity!!.getColor(R.color.TOGGLE_SELECTED_OFF)

            updateDataSource(toggle0.text.toString())
        } else {
            toggle0.isEnabled = true
            toggle0.isSelected = false
            toggle0.textColor = activity!!.getColor(R.color.TOGGLE_SELECTED_OFF)

            toggle1.isEnabled = false
            toggle1.isSelected = true
            toggle1.textColor = activity!!.getColor(R.color.TOGGLE_SELECTED_ON)

            updateDataSource(toggle1.text.toString())
        }

    }

    fun updateDataSource(selectedItem: String) {

        // 対象のフセンデータを取得
        var userImgs: List<UserImgHusenDAO> = ArrayList()


        // The list is chosen by comparing the label text. A label that matches neither resource
        // leaves userImgs as the empty ArrayList, and an empty list is shown.
        if (selectedItem == context!!.getString(R.string.imageShareSegmentMy)) {
            val sqlManager = SQLiteManager(context!!)
            userImgs = sqlManager.getUserImageList()
        } else if (selectedItem == context!!.getString(R.string.imageShareSegmentAdded)){
            val sqlManager = SQLiteManager(context!!)

            // ユーザが追加した画像を取得
            val selectString = SQL.SELECT_USER_ADDED_HUSEN_WITHOUT_MYHUSEN
            val selectResult = sqlManager.select(selectString)
            userImgs = UserImgHusenDAO.createDAOs(selectResult)
        }


        // 表示
        adapter = MyHusenListAdapter(this, activity!!, userImgs)
        husenListView.adapter = adapter

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored for every
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_REGIST_NICKNAME) {
                nicknameBtn.text = " ${PropertyDirector.getInstance(context!!).nickname}"

            } else if (requestCode == REQUEST_CODE_UPLOAD) {
                // After an upload the view switches to the first toggle, which reloads that list.
                selectedToggle(0)
            } else if (requestCode == REQUEST_CODE_GETIMG) {
                // If the intent or its URI is null, nothing happens. Otherwise the URI is passed
                // as a string under "imagePath", and the editor's result returns as
                // REQUEST_CODE_EDITIMG.
                data?.data?.also {
                    val intent = Intent(context!!, ImageSharePhotoEditActivity::class.java)
                    intent.putExtra("imagePath", it.toString())
                    startActivityForResult(intent, REQUEST_CODE_EDITIMG)
                }
            } else if (requestCode == REQUEST_CODE_EDITIMG) {
                // Switching to the first toggle also reloads its list, which holds the new image.
                selectedToggle(0)
            }

        }
    }

    // 広告表示
    fun showAd(context: Context) {

        // サブスクリプションが買われていたらBANNER表示をしない
        if (BillingClientUtil.getInstance(context).isSubscribed()) {
            // For subscribers, the banner is collapsed to height 0 and no ad request is made.
            val params = adView.layoutParams
            params.height = 0
            adView.layoutParams = params

        } else {
            // The SDK is initialized with the app id from resources, and the banner is loaded at
            // wrap-content height.
            MobileAds.initialize(context, resources.getString(R.string.ad_app_id))
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            adView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }


    /**
     * Only the library item is reported as handled. Every other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // メニュー項目 (husenshare_act_action_library) のみ処理済みとする
        return item.itemId == R.id.husenshare_act_action_library
    }



    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.husen_share_usr_actionbar_menu, menu)
    }

    /**
     * Sends {"method":"deleteImage","params":{"imageId":…,"uuid":…}} as JSON with a Basic
     * Authorization header. The imageId is the server_id of the item at position in the current
     * adapter, so position must be a valid index into adapter.itemList. UnloadResponseHandler
     * receives this fragment, endHandler and position; endHandler takes a Boolean.
     */
    fun unload(position: Int, endHandler: (Boolean) -> Unit) {

        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter = moshi.adapter<RequestDTO>(RequestDTO::class.java)

        val option = hashMapOf("Content-Type" to "application/json",
                               "Authorization" to "Basic ${Config.BASIC_IDPASS}")

        // ペイロードを生成
        val params: HashMap<String, Any?> = hashMapOf("imageId" to adapter.itemList[position].server_id, "uuid" to  PropertyDirector.getInstance(context!!).uuid)

        val dto = RequestDTO(method = "deleteImage",
                             params = params)

        val json = jsonAdapter.toJson(dto)

        // responseString with a handler runs the request asynchronously, so unload returns before
        // any response arrives.
        Fuel.post("https://memo-service.example/ws/index.php")
                .header(option)
                .body(json)
                .responseString(UnloadResponseHandler(this, endHandler,position))
    }


    companion object {

        /**
         * Each result screen uses a distinct code, so onActivityResult can route its result. The
         * setters are private and the values are not changed in this class.
         */
        var REQUEST_CODE_GETIMG = 999
            private set
        var REQUEST_CODE_EDITIMG = 888
            private set
        var REQUEST_CODE_REGIST_NICKNAME = 777
            private set
        var REQUEST_CODE_UPLOAD = 666
            private set

    }

}
