/*
 * Shows a list of sticky-note background images and lets the user apply one to a slot of the
 * bottom canvas bar. There are local segments: Created, built from SQLite, and Favorite. There are
 * remote segments: Share, Ranking and Follow, loaded 30 items per page from a web service. The
 * toggle group's checked id in selectedSegmentID drives everything else: which rows are loaded,
 * which touch gestures are allowed, which service method is called and whether scrolling loads
 * more. The bar's slots arrive in the "husenBgDataList" extra and are sent back the same way when
 * the user leaves through the home button.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.material.button.MaterialButtonToggleGroup
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import jp.velrilio.quickmemo.view.canvas.UserHusenBgData
import kotlinx.android.synthetic.main.activity_husen_image_share.*
import org.json.JSONObject
import org.jetbrains.anko.alert

class HusenImageShareActivity: AppCompatActivity(), CanvasBottomView.HusenClickListener , HusenImageCategoryFragment.OnListFragmentInteractionListener, HusenViewHolder.ItemClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they are
     * readable elsewhere but can be set only here.
     */
    companion object {
        var REQUEST_CODE_GETIMG = 999
            private set
        var REQUEST_CODE_EDITIMG = 888
            private set
        var REQUEST_CODE_REGIST_NICKNAME = 777
            private set
        var REQUEST_CODE_UPLOAD = 666
            private set
        var REQUEST_CODE_IMAGESHAREUSERIMAGEACTIVITY = 1111
            private set
    }

    lateinit var sampleHusen: Husen
    /**
     * Holds -1 until the toggle group's first check at the end of onCreate; after that it is one
     * of the segment button ids.
     */
    var selectedSegmentID = -1
    lateinit var adapter: HusenImageShareListAdapter
    var categoryDialog: HusenImageCategoryFragment? = null
    lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Paging state shared by the scroll listener, onListFragmentInteraction and requestData.
     * totalPage stays -1 until a response arrives, so no further page is requested before the
     * first one is answered.
     */
    var currentCategory= Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue
    var currentPage = 1
    var totalPage = -1
    var nowLoading = false

    override fun onResume() {
        super.onResume()

        // The nickname button shows a placeholder while the stored nickname is empty, and
        // otherwise the nickname after a leading space.
        if (PropertyDirector.getInstance(this).nickname == "") {
            nicknameButton.text = getString(R.string.yournickname_placeholder)
        } else {
            nicknameButton.text = " " + PropertyDirector.getInstance(this).nickname
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_husen_image_share)

        (this.findViewById(R.id.toolbar) as Toolbar).title = ""
        // The toolbar title is cleared before it becomes the action bar; the up arrow then reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(this.findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        showAd()

        // Picking an image starts a chain: the system picker returns to REQUEST_CODE_GETIMG, then
        // the photo editor returns to REQUEST_CODE_EDITIMG, which reloads the Created list.
        createBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, REQUEST_CODE_GETIMG);
        }

        nicknameButton.setOnClickListener {
            startActivityForResult(Intent(this, ImageShareNicknameActivity::class.java), REQUEST_CODE_REGIST_NICKNAME)
        }

        categoryBtn.setOnClickListener {
            categoryDialog = HusenImageCategoryFragment()
            categoryDialog?.setListener(this)
            categoryDialog?.show(supportFragmentManager, "")
        }

        canvas_bottom_view.updateForHusenList()
        canvas_bottom_view.setHusenClickListener(this)
        // The preview note starts with slot 0's background; the !! at the update below requires
        // that slot to be non-null.
        val husenBgData : HusenBgData? = canvas_bottom_view.getHusenBgData(0)
        sampleHusen = Husen(this)
        sampleHusen.setEnabled(false)
        sampleHusen.setLock(true)
        sampleHusenContainer.addView(sampleHusen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        sampleHusen.update(husenBgData!!)
        sampleHusen.text = getString(R.string.editHusenListDefault)
        // Tapping the preview writes its current background into whichever bar slot is selected.
        sampleHusenContainer.setOnClickListener {
            canvas_bottom_view.update(canvas_bottom_view.getSelectedHusenIndex(), sampleHusen.getHusenBgData()!!)
        }
        // The starting activity must supply this extra; each entry overwrites the bar slot at the
        // same index.
        val husenBgDataList = intent.getSerializableExtra("husenBgDataList") as List<HusenBgData>
        for (i in husenBgDataList.indices) {
            canvas_bottom_view.update(i, husenBgDataList[i])
        }

        husenListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only the remote segments page; local lists are loaded whole by refreshList.
                if (selectedSegmentID == R.id.segmentShare || selectedSegmentID == R.id.segmentRanking || selectedSegmentID == R.id.segmentFollow) {
                    val visibleItemCount = recyclerView.adapter!!.itemCount
                    val isLastScrollPosition = !recyclerView.canScrollVertically(1)

                    // canScrollVertically(1) is false once the list cannot move further down.
                    // Example: with totalPage 3 and currentPage 1, reaching the bottom asks for
                    // page 2. nowLoading then blocks further requests until that reply is handled.
                    if (isLastScrollPosition && !nowLoading && currentPage < totalPage) {  // loading implement
                        nowLoading = true
                        currentPage += 1
                        requestData(getMethodName(), currentCategory, currentPage)
                    }
                }
            }
        })

        husenListView.setHasFixedSize(false)
        husenListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Gestures depend on the segment: Favorite rows can be dragged up and down, Created rows
        // can be swiped left to delete, and other segments get no gesture.
        itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                if (selectedSegmentID == R.id.segmentFavorite) {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP or ItemTouchHelper.DOWN)
                }
                if (selectedSegmentID == R.id.segmentCreated) {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT)
                }
                return 0
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // A lifted row grows by 1% and fades to 0.8 alpha over 100 ms; clearView brings it
                // back to normal size and full opacity in 50 ms.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    val animatorX = PropertyValuesHolder.ofFloat("scaleX", viewHolder!!.itemView.scaleX, 1.01f)
                    val animatorY = PropertyValuesHolder.ofFloat("scaleY", viewHolder.itemView.scaleY, 1.01f)
                    val alpha = PropertyValuesHolder.ofFloat("alpha", viewHolder.itemView.alpha, 0.8f)
                    val animator = ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemView, animatorX, animatorY, alpha)
                    animator.duration = 100
                    animator.start()
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                val animatorX = PropertyValuesHolder.ofFloat("scaleX", viewHolder.itemView.scaleX, 1.0f)
                val animatorY = PropertyValuesHolder.ofFloat("scaleY", viewHolder.itemView.scaleY, 1.0f)
                val alpha = PropertyValuesHolder.ofFloat("alpha", viewHolder.itemView.alpha, 1f)
                val animator = ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemView, animatorX, animatorY, alpha)
                animator.duration = 50
                animator.start()
            }

            // The swiped row must be a CreatedHusenViewHolder, which holds only when swiping is
            // enabled, that is, in the Created segment. The bin is hidden and the upload button
            // shown again before the confirmation dialog appears.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition

                val content = viewHolder as CreatedHusenViewHolder
                content.garbageImage.alpha = 0f
                content.uploadBtn.alpha =1f

                // An image that was uploaded is first removed from the server through unload, and
                // only on success from the local database; an image that was never uploaded is
                // deleted locally straight away.
                when {
                    adapter.itemList[position].uploaded -> {
                        alert(R.string.imageshareDeleteAlertMsg) {
                            isCancelable = false
                            negativeButton(android.R.string.cancel) {
                                // Cancelling puts the slid foreground layout back and redraws the
                                // list, so the row reappears in place.
                                getDefaultUIUtil().clearView(viewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                            positiveButton(android.R.string.ok) {
                                // unload calls its handler with true only after refreshList has
                                // already run on the UI thread.
                                unload(position) { result: Boolean ->
                                    when (result) {
                                        true -> deleteUserHusen(position)
                                        // The image stays, so its swiped row comes back as on cancel.
                                        false -> {
                                            getDefaultUIUtil().clearView(viewHolder.foregroundView)
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                }
                            }
                        }.show()
                    }
                    else -> {
                        alert(getString(R.string.deleteHusenAlertMsg)) {
                            isCancelable = false
                            negativeButton(android.R.string.cancel) {
                                getDefaultUIUtil().clearView(viewHolder.foregroundView)
                                adapter.notifyDataSetChanged()
                            }
                            positiveButton(android.R.string.ok) {
                                deleteUserHusen(position)
                            }
                        }.show()
                    }
                }
            }

            // Deletes the image's rows from both SQLite tables, keyed by its path, then removes it
            // from the list. The position must still point at the swiped item.
            fun deleteUserHusen(position: Int) {
                SQLiteManager(this@HusenImageShareActivity).deleteUserAddedHusen(adapter.itemList[position].path)
                SQLiteManager(this@HusenImageShareActivity).deleteUserImageHusen(adapter.itemList[position].path)
                adapter.itemList.removeAt(position)
                adapter.notifyItemRemoved(position)
            }

            // Only the foreground layout is moved, so the bin behind it is revealed as the row
            // slides. Here too the holder must be a CreatedHusenViewHolder.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val content = viewHolder as CreatedHusenViewHolder

                // Opacity follows the swipe distance against 100 dp. Example: dX of -50 dp gives
                // the bin 0.5 alpha and the upload button 0.5. Past 100 dp the bin's alpha goes
                // above 1 and the button's below 0.
                content.garbageImage.alpha = -dX / CommonUtil.dp2px(this@HusenImageShareActivity, 100)
                content.uploadBtn.alpha = 1 - (-dX / CommonUtil.dp2px(this@HusenImageShareActivity, 100))

                // The bin scales with the same ratio but is capped at 1, so it never grows past
                // full size.
                val scaleValue = -dX / CommonUtil.dp2px(this@HusenImageShareActivity, 100)
                content.garbageImage.scaleX = if (scaleValue > 1) 1f else scaleValue
                content.garbageImage.scaleY = if (scaleValue > 1) 1f else scaleValue
                getDefaultUIUtil().onDraw(c, recyclerView, content.imageShareUserlistLayout, dX, dY, actionState, isCurrentlyActive)
            }

            // The row is moved in the backing list, and then every row's sort index is rewritten
            // by its bgName. Example: moving A from 0 to 2 in [A, B, C] gives [B, C, A], stored as
            // B=0, C=1, A=2.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition  // DROPされた位置

                val item = adapter.itemList[from]

                adapter.itemList.removeAt(from)
                adapter.itemList.add(to, item)
                adapter.notifyItemMoved(from, to)
                for (i in 0 until adapter.itemList.size) {
                    SQLiteManager(this@HusenImageShareActivity).updateAddedHusenSort(i, adapter.itemList[i].husenBgData.bgName)
                }
                return true
            }
        })
        // The helper has to be attached for the gesture callbacks above to be called.
        itemTouchHelper.attachToRecyclerView(husenListView)
        husenListView.addItemDecoration(itemTouchHelper)

        // The listener also fires with isChecked false for the button being unchecked; only the
        // newly checked button is acted on.
        toggleGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (isChecked) {
                selectedSegmentID = group.checkedButtonId
                // Remote segments reload from page 1 of the current category, with the category
                // button hidden for Follow. Local segments rebuild from the database at once.
                if (selectedSegmentID == R.id.segmentShare || selectedSegmentID == R.id.segmentRanking || selectedSegmentID == R.id.segmentFollow) {
                    if (selectedSegmentID == R.id.segmentFollow) {
                        categoryBtn.visibility = View.INVISIBLE
                    } else {
                        categoryBtn.visibility = View.VISIBLE
                    }
                    onListFragmentInteraction(currentCategory)
                } else {
                    categoryBtn.visibility = View.INVISIBLE
                    // A list request still in flight is dropped when it answers (see requestData).
                    progressBar.visibility = View.INVISIBLE
                    refreshList()
                }
            }
        }
        (findViewById(R.id.toggleGroup) as MaterialButtonToggleGroup).check(R.id.segmentCreated)
    }

    /**
     * Subscribers get a zero-height banner. Assigning layoutParams back to the view is what makes
     * the height change apply. Everyone else gets an ad loaded into a 50 dp banner.
     */
    fun showAd() {
        if (BillingClientUtil.getInstance(this).isSubscribed()) {
            adView.layoutParams.height = 0
            adView.layoutParams = adView.layoutParams
        } else {
            MobileAds.initialize(this, resources.getString(R.string.ad_app_id))
            adView.loadAd(AdRequest.Builder().build())
            adView.layoutParams.height = CommonUtil.dp2px(this, 50)
        }
    }

    /**
     * Results that are not RESULT_OK, including a cancelled picker or editor, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_REGIST_NICKNAME -> {
                    nicknameButton.text = " " + PropertyDirector.getInstance(this).nickname
                }
                REQUEST_CODE_UPLOAD -> {
                    refreshList()
                }

                // The chosen content URI is passed to the editor as a string extra; an empty
                // result starts nothing.
                REQUEST_CODE_GETIMG -> {
                    if (data != null && data.data != null) {
                        val intent = Intent(this, ImageSharePhotoEditActivity::class.java)
                        val uri = data.data
                        intent.putExtra("imagePath", uri!!.toString())
                        startActivityForResult(intent, REQUEST_CODE_EDITIMG)
                    }
                }

                // When another segment is showing, checking Created fires the toggle listener, and
                // that listener does the refresh.
                REQUEST_CODE_EDITIMG -> {
                    if (selectedSegmentID == R.id.segmentCreated) {
                        refreshList()
                    } else{
                        (findViewById(R.id.toggleGroup) as MaterialButtonToggleGroup).check(R.id.segmentCreated)
                    }
                }

                // The opened user page sends the bar slots back, possibly changed, and they are
                // reapplied by index. The Follow list is reloaded only when that page asks for it
                // through needRefresh.
                REQUEST_CODE_IMAGESHAREUSERIMAGEACTIVITY -> {
                    val returnHusenBgDataList = data!!.getSerializableExtra("husenBgDataList") as List<HusenBgData>
                    for (i in returnHusenBgDataList.indices) {
                        canvas_bottom_view.update(i, returnHusenBgDataList[i])
                    }
                    if (selectedSegmentID == R.id.segmentFollow) {
                        val needRefresh = data.getBooleanExtra("needRefresh", false)
                        if (needRefresh) {
                            onListFragmentInteraction(currentCategory)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when a category is chosen in the dialog and whenever a remote segment is shown. The
     * method resets paging and installs a fresh adapter, so no further page is requested until the
     * new first page is answered.
     */
    override fun onListFragmentInteraction(categoryId: Int) {
        categoryDialog?.dismiss()
        categoryDialog = null

        nowLoading = true
        currentPage = 1
        currentCategory = categoryId
        findViewById<Button>(R.id.categoryBtn).text = PropertyDirector.getInstance(this).categoryNameFromCategoryId(categoryId)
        // For remote segments refreshList installs an empty adapter, and requestData then fills
        // it.
        refreshList()
        requestData(getMethodName(), currentCategory, currentPage)
    }


    /**
     * Only Created is filled here, from the stored user images with server id, upload flag and
     * creation time. Every other segment starts with an empty list. Replacing the adapter also
     * makes the callback of any request still in flight discard its reply.
     */
    fun refreshList() {
        val imageDataList = ArrayList<UserHusenBgData>()
        if (selectedSegmentID == R.id.segmentCreated) {
            for (userImageHusen in SQLiteManager(this).getUserImageList()) {
                val husenBgData = HusenBgData("user", 0, userImageHusen.path)
                val userImageData = UserHusenBgData(0, 0, 0, "", husenBgData, userImageHusen.path, userImageHusen.server_path, userImageHusen.uploaded, userImageHusen.create_time, userImageHusen.server_id)
                imageDataList.add(userImageData)
            }
        }

        adapter = HusenImageShareListAdapter(this,this, imageDataList, selectedSegmentID)
        husenListView.adapter = adapter
    }

    /**
     * Picks the service method from the segment and the category. Example: Ranking with a specific
     * category gives "getRankedCategoryImage", while Ranking with "all" gives "getRankedImages".
     * Follow ignores the category, and local segments fall back to "getLastImages".
     */
    fun getMethodName(): String {
        if (selectedSegmentID == R.id.segmentShare) {
            if (currentCategory == Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue) {
                return "getLastImages"
            } else {
               return "getCategoryImage"
            }
        } else if (selectedSegmentID == R.id.segmentRanking) {
            if (currentCategory == Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue) {
                return "getRankedImages"
            } else{
                return "getRankedCategoryImage"
            }
        } else if (selectedSegmentID == R.id.segmentFollow) {
            return "getFollowsImages"
        } else {
            return "getLastImages"
        }
    }

    /**
     * Posts a JSON body made of a method name and params, sent with Basic authorization. The
     * reply's "result" field holds a JSON string that is parsed a second time. Its "page" value
     * becomes totalPage and its "items" are appended to the adapter.
     */
    fun requestData(callMethodName: String, categoryId: Int, page: Int) {
        progressBar.visibility = View.VISIBLE
        val requestAdapter = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build().adapter(RequestDTO::class.java)

        val header= HashMap<String, String>()
        header.put("Content-Type", "application/json")
        header["Authorization"] = "Basic " + Config.BASIC_IDPASS
        val body = HashMap<String, Any>()
        body["uuid"] = PropertyDirector.getInstance(this).uuid
        body["categoryId"] = categoryId
        // The page size of 30 must match the offset arithmetic used in the item loop below.
        body["nbImages"] = 30
        body["page"] = page
        val dto = RequestDTO(method = callMethodName, params = body)
        // The list this page belongs to; refreshList replaces it when the segment or category changes.
        val listAdapter = adapter

        Fuel.post("https://memo-share.example/ws/index.php").header(header).body(requestAdapter.toJson(dto)).responseString{ request, response, result ->
            // A reply for a list that has since been replaced is dropped; the newer request
            // clears nowLoading and the progress bar.
            if (listAdapter !== adapter) return@responseString
            val resultString = result.component1()
            // A failed request (no connection, timeout, error status) carries no data: the page is
            // given back, so the next scroll to the end asks for it again.
            if (resultString == null) {
                runOnUiThread {
                    // The page is given back here. Example: page 3 fails, currentPage returns to
                    // 2, and the next scroll asks for page 3 again.
                    currentPage = page - 1
                    nowLoading = false
                    progressBar.visibility = View.INVISIBLE
                    alert(R.string.networkerrormsg) { positiveButton(android.R.string.ok) {} }.show()
                }
                return@responseString
            }

            var json = JSONObject(resultString)
            val resultJson = json.getString("result")
            json = JSONObject(resultJson)
            // This value becomes the paging limit that the scroll listener compares currentPage
            // against.
            totalPage = json.getInt("page")

            val jsonArray = json.getJSONArray("items")
            // An item is added only if its overall index, (currentPage - 1) * 30 + i, is past the
            // adapter's last index. Example: on page 2 with 30 rows already held, i=0 gives 30 >
            // 29, so it is added; a repeated page-1 reply adds nothing.
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val vote = json.getInt("vote")
                val path = json.getString("path")
                val userPseudo = json.getString("user_pseudo")
                val userId = json.getInt("user_id")
                val category = json.getInt("category")

                // only add items not already present from an earlier page
                if (adapter.itemCount -1 < (currentPage - 1) * 30 + i) {
                    val husenBgData = HusenBgData("user", 0, path)
                    val userHusenBgData = UserHusenBgData(userId, vote, category, userPseudo, husenBgData, server_id = json.getInt("id"))
                    adapter.add(userHusenBgData)
                }
            }

            // Rows are added to the adapter during the loop, and the list is told to redraw only
            // once here, after all of them are in.
            runOnUiThread {
                adapter.notifyDataSetChanged()

                // Here and on a failure nowLoading is cleared, so another page can be requested
                // only after this response has been applied.
                nowLoading = false
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Asks the service to delete the image by its server_id together with the device uuid, and
     * reports the outcome through endHandler. Network failures and replies carrying an "error" key
     * both report false with an error dialog; only the failure dialog cannot be dismissed by
     * tapping outside it.
     */
    fun unload(position: Int, endHandler: (Boolean)-> Unit) {
        val requestAdapter = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build().adapter(RequestDTO::class.java)
        val header= HashMap<String, String>()
        header.put("Content-Type", "application/json")
        header["Authorization"] = "Basic " + Config.BASIC_IDPASS
        val body = HashMap<String, Any>()
        // The position is read when the request is built, before the reply comes back.
        body["imageId"] = adapter.itemList[position].server_id
        body["uuid"] = PropertyDirector.getInstance(this).uuid
        val dto = RequestDTO(method = "deleteImage", params = body)
        Fuel.post("https://memo-share.example/ws/index.php").header(header).body(requestAdapter.toJson(dto)).responseString{ request, response, result ->
            when(result) {
                is Result.Failure -> {
                    endHandler(false)
                    runOnUiThread {
                        this@HusenImageShareActivity.alert(R.string.imageshareDeleteError){
                            isCancelable = false
                            positiveButton(android.R.string.ok){}
                        }.show()
                    }
                }
                is Result.Success -> {
                    val resultString = result.component1()
                    // A reply can arrive successfully and still carry an "error" key, which counts
                    // as a failure.
                    if (JSONObject(resultString).has("error")) {
                        endHandler(false)
                        runOnUiThread {
                            this@HusenImageShareActivity.alert(R.string.imageshareDeleteError){
                                positiveButton(android.R.string.ok){}
                            }.show()
                        }
                    } else {
                        // On success the local row for this bgName is updated with false, 0 and an
                        // empty string, and the Created list is then rebuilt from the database.
                        SQLiteManager(this).updateUserImageHusen(false, 0, "", adapter.itemList[position].husenBgData.bgName)
                        runOnUiThread{
                            refreshList()
                            Toast.makeText(this, R.string.imageshareDeleted, Toast.LENGTH_LONG).show()
                            endHandler(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Tapping a bar slot shows that slot's background on the preview note.
     */
    override fun onHusenClick(husenBgData: HusenBgData) {
        sampleHusen.update(husenBgData)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // Every slot from 0 to husenNum - 1 must be non-null. They are put on this
                // activity's own intent, which is returned as the result.
                val returnHusenBgDataList = ArrayList<HusenBgData>()
                for (i in 0 until PropertyDirector.getInstance(this).husenNum) {
                    val husenBgData = canvas_bottom_view.getHusenBgData(i)
                    returnHusenBgDataList.add(husenBgData!!)
                }
                intent.putExtra("husenBgDataList", returnHusenBgDataList)
                setResult(AppCompatActivity.RESULT_OK, intent)
                finish()
                return true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The tapped row's background goes into the bar's selected slot, read from whichever adapter
     * is installed at the time of the tap.
     */
    override fun onItemClick(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val canvasBottomView = this.findViewById(R.id.canvas_bottom_view) as CanvasBottomView
        val adapter = husenListView.adapter as HusenImageShareListAdapter
        canvasBottomView.update(canvasBottomView.getSelectedHusenIndex(), adapter.getItem(position).husenBgData)
    }

    /**
     * Opens the page of the user who owns the row at this position, passing along the current bar
     * slots; its answer comes back under REQUEST_CODE_IMAGESHAREUSERIMAGEACTIVITY.
     */
    fun showImageShareUserImageActivity(potision: Int) {
        val returnIntent = Intent(this, ImageShareUserImageActivity::class.java)
        val returnHusenBgDataList = ArrayList<HusenBgData>()
        for (i in 0 until PropertyDirector.getInstance(this).husenNum) {
            val husenBgData = canvas_bottom_view.getHusenBgData(i)
            returnHusenBgDataList.add(husenBgData!!)
        }
        returnIntent.putExtra("husenBgDataList", returnHusenBgDataList)
        returnIntent.putExtra("userName",adapter.getItem(potision).userName)
        returnIntent.putExtra("userId",adapter.getItem(potision).id)
        startActivityForResult(returnIntent, REQUEST_CODE_IMAGESHAREUSERIMAGEACTIVITY)
    }
}
