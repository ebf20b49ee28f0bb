/*
 * Shows one user's shared note background images as a paged list and lets the user apply any of
 * them to the slots of the bottom canvas bar. `onCreate` checks the passed user id, sets up the
 * follow button, the preview note, the slots and the list, then calls `requestData` for page 1.
 * Scrolling to the end of the list requests the next page. `nowLoading`, `currentPage` and
 * `totalPage` are shared between the scroll listener and the request callback. The home button
 * returns the slot backgrounds and a refresh flag to the caller, and a local broadcast can prompt
 * for nickname registration.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.kittinunf.fuel.Fuel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import jp.velrilio.quickmemo.view.canvas.UserHusenBgData

import kotlinx.android.synthetic.main.activity_image_share_user_image.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.textColor

import org.json.JSONObject

class ImageShareUserImageActivity : AppCompatActivity(), CanvasBottomView.HusenClickListener,
    HusenViewHolder.ItemClickListener {

    /**
     * -1 means no id was passed; `onCreate` then shows an error and stops before any list or
     * request is set up.
     */
    private var userId: Int = -1
    /**
     * Matched in `onActivityResult` when the nickname screen started by the broadcast prompt
     * returns.
     */
    val REQUEST_CODE_REGIST_NICKNAME = 111
    lateinit var sampleHusen: Husen
    /**
     * Set before each follow-up request and cleared on the UI thread after a success or a failure,
     * so only one page load runs at a time.
     */
    var nowLoading = false
    /**
     * The last page requested. The scroll listener raises it before the request, and the failure
     * path sets it back to `page - 1`.
     */
    var currentPage = 1
    /**
     * Stays -1 until the first response arrives, so `currentPage >= totalPage` (1 >= -1) blocks
     * paging until the real count is known.
     */
    var totalPage = -1
    /**
     * Returned to the caller on the home button so it can reload follow-dependent data.
     */
    var needRefresh = false
    lateinit var adapter: HusenUserImageListAdapter

    /**
     * Registered in `onCreate` and unregistered in `onDestroy`, so it only reacts while this
     * screen exists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() == Config.IntentKey.REGISTORY_NICKNAME_FOR_FOLLOW.name) {
                this@ImageShareUserImageActivity.alert(R.string.imageShareRegisterNickname) {
                    negativeButton(android.R.string.cancel) {

                    }
                    positiveButton(android.R.string.yes) {
                        // The result comes back through `onActivityResult` with
                        // `REQUEST_CODE_REGIST_NICKNAME`.
                        startActivityForResult(Intent(this@ImageShareUserImageActivity, ImageShareNicknameActivity::class.java), REQUEST_CODE_REGIST_NICKNAME)
                    }
                }.show();
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_share_user_image)
        toolbar.title = intent.getStringExtra("userName")
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        // ニックネーム登録要求broadcastを受け取る
        var filter = IntentFilter()
        filter.addAction(Config.IntentKey.REGISTORY_NICKNAME_FOR_FOLLOW.name)
        // Registered before the user id check, so the error path still leaves a receiver for
        // `onDestroy` to remove.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, filter);

        userId = intent.getIntExtra("userId", -1)

        if (userId == -1) {
            alert("error") {
                positiveButton(android.R.string.ok) {
                    this@ImageShareUserImageActivity.finish()
                }
            }.show()
            return
        }

        followBtn.setOnClickListener {
            var diretorUtils = PropertyDirector.getInstance(this)
            // The flag is set as soon as the button is tapped, without waiting for the outcome of
            // the follow call.
            diretorUtils.followWithTargetUserId(userId, followBtn, progressBar)
            needRefresh = true
        }

        // フォロー状態か判断
        var dbManager = SQLiteManager(this)
        // The starting button state comes from the local database, not from the server response.
        if (!dbManager.isFollowed(userId)) {
            // 未フォロー時
            followBtn.text = getString(R.string.imagesharefollowBtn)
            followBtn.textColor = getColor(R.color.linkColor)
            followBtn.isSelected = false
        } else {
            followBtn.text = getString(R.string.imagesharefollowingBtn)
            followBtn.textColor = getColor(R.color.white)
            followBtn.isSelected = true
        }

        // CanvasBottomViewの色設定
        canvas_bottom_view.updateForHusenList()
        canvas_bottom_view.setHusenClickListener(this)

        // The preview starts with slot 0's background. The `!!` below requires that slot to be
        // filled.
        var sampleBgData = canvas_bottom_view.getHusenBgData(0)
        sampleHusen = Husen(this);
        // Disabled and locked so the preview note cannot be edited or moved.
        sampleHusen.setEnabled(false)
        sampleHusen.setLock(true)
        sampleHusenContainer.addView(sampleHusen, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        sampleHusen.update(sampleBgData!!)
        sampleHusen.text = getString(R.string.editHusenListDefault)

        // Tapping the preview copies its current background into whichever slot is selected.
        sampleHusenContainer.setOnClickListener {
            canvas_bottom_view.update(canvas_bottom_view.getSelectedHusenIndex(), sampleHusen.getHusenBgData()!!)
        }

        // 付箋背景の設定
        var huseBgDataList = intent.getSerializableExtra("husenBgDataList") as List<HusenBgData>
        // Slot i gets entry i of the list passed in. An empty list leaves the slots unchanged,
        // because `0..-1` is an empty range.
        for (i in 0..huseBgDataList.size - 1) {
            canvas_bottom_view.update(i, huseBgDataList[i])
        }


        husenListView.setHasFixedSize(false)
        husenListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        husenListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val totalItemCount: Int = recyclerView.adapter!!.itemCount

                //1.次のアイテムが存在するか
                if (!recyclerView.canScrollVertically(1)) {
                    //2.すでに読み込み中ではないか
                    if (nowLoading) {
                        return
                    }
                    //3.最後のアイテムか
                    if (currentPage >= totalPage) {
                        return
                    }

                    // 次のデータ取得
                    nowLoading = true
                    // The page number is raised before the request. On failure the callback resets
                    // it to `page - 1`, so the same page is asked for again.
                    currentPage++
                    requestData(currentPage, userId)

                }
            }
        });


        adapter = HusenUserImageListAdapter(this, this, ArrayList())
        husenListView.adapter = adapter
        requestData(1, userId)

    }

    /**
     * Posts a `getUserImages` request for one page of 30 images and appends the new items to the
     * adapter. It also updates the total page count and the follower label.
     */
    fun requestData(page: Int, userId: Int) {
        progressBar.visibility = View.VISIBLE

        val headers = hashMapOf(
            "Content-Type" to "application/json",
            "Authorization" to "Basic ${Config.BASIC_IDPASS}"
        )

        val dao = PropertyDirector.getInstance(this)

        // `nbImages` must stay in step with the 30 used in the index check below.
        val reqDto = RequestDTO(
            method = "getUserImages", params = hashMapOf(
                "uuid" to dao.uuid,
                "userId" to userId,
                "nbImages" to 30,
                "page" to page

            )
        )
        // The Kotlin reflection adapter lets Moshi serialize the Kotlin `RequestDTO` class into
        // the JSON body.
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val requestAdapter = moshi.adapter(RequestDTO::class.java)
        Fuel.post("https://api.example/quickmemo/ws/index.php").header(headers)
            .body(requestAdapter.toJson(reqDto))
            .responseString { request, response, result ->
                val (data, _) = result
                // A failed request (no connection, an error status) carries no data: the page is
                // given back, so the next scroll to the end asks for it again.
                if (data == null) {
                    runOnUiThread {
                        currentPage = page - 1
                        nowLoading = false
                        progressBar.visibility = View.INVISIBLE
                        alert(R.string.networkerrormsg) { positiveButton(android.R.string.ok) {} }.show()
                    }
                    return@responseString
                }
                // The response's `result` field is itself a JSON string, so it is parsed a second
                // time.
                var msg = JSONObject(data).getString("result")
                var jsonObject = JSONObject(msg)
                // The `page` field is read as the total page count and stops paging once
                // `currentPage` reaches it.
                totalPage = jsonObject.getInt("page")

                var jsonArray = jsonObject.getJSONArray("items")

                for (i in 0..jsonArray.length() - 1) {
                    var vote = jsonArray.getJSONObject(i).getInt("vote")
                    var imagePath = jsonArray.getJSONObject(i).getString("path")
                    var creator = jsonArray.getJSONObject(i).getString("user_pseudo")
                    var creatorId = jsonArray.getJSONObject(i).getInt("user_id")
                    var category = jsonArray.getJSONObject(i).getInt("category")

                    // Item i of the current page belongs at index `(currentPage - 1) * 30 + i`,
                    // and it is only added if the adapter does not reach that index yet. For
                    // example, on page 2 with 30 items loaded, index 30 is added because 29 < 30.
                    // If page 2 is delivered again with 60 items loaded, 59 < 30 is false and the
                    // items are skipped.
                    if (adapter.itemCount - 1 < (currentPage - 1) * 30 + i) {
                        adapter.add(
                            UserHusenBgData(
                                creatorId,
                                vote,
                                category,
                                creator,
                                HusenBgData("user", 0, imagePath),
                                server_id = jsonArray.getJSONObject(i).getInt("id")
                            )
                        )
                    }
                }
                // The list refresh, the flag reset and the label changes run on the UI thread
                // after all items are added.
                runOnUiThread {
                    adapter.notifyDataSetChanged()
                    nowLoading = false

                    // フォロワー人数設定
                    var followerCount =
                        jsonObject.getJSONObject("follow_count").getInt("follower")
                    followerNum.setText(getString(R.string.imageSharefollower) + ": ${followerCount}")
                    progressBar.visibility = View.INVISIBLE

                }

            }
    }

    /**
     * The home button sends back `husenNum` slot backgrounds. The `!!` requires every slot up to
     * that count to hold a background.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                var husenBgList = ArrayList<HusenBgData>()
                var husenNum = PropertyDirector.getInstance(this).husenNum
                for (i in 0..husenNum - 1) {
                    var rowHusenBg = canvas_bottom_view.getHusenBgData(i)
                    husenBgList.add(rowHusenBg!!)
                }
                // The launch intent is reused as the result, so `husenBgDataList` is overwritten
                // under the same key it arrived with.
                intent.putExtra("husenBgDataList", husenBgList)
                intent.putExtra("needRefresh", needRefresh)
                setResult(Activity.RESULT_OK, intent)
                this@ImageShareUserImageActivity.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // CanvasBottomViewをクリック時
    override fun onHusenClick(husenBgData: HusenBgData) {
        // Choosing a slot in the bottom bar only changes the preview. The slot is not modified.
        sampleHusen.update(husenBgData)
    }

    /**
     * Tapping a list row copies that image's background into the selected slot.
     */
    override fun onItemClick(viewHolder: RecyclerView.ViewHolder, position: Int) {
        var imageAdapter = husenListView.adapter as HusenUserImageListAdapter
        canvas_bottom_view.update(
            canvas_bottom_view.getSelectedHusenIndex(),
            imageAdapter.getItem(position).husenBgData)
    }

    // アクティビティ遷移結果時にコールされる
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Nickname registration only logs the stored nickname here. Nothing on screen is reloaded.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_REGIST_NICKNAME -> Log.d("registery", ">>> ${PropertyDirector.getInstance(this).nickname}")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver);
    }
}
