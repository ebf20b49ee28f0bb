/*
 * Builds a settings screen where backgrounds for the husen slots of a CanvasBottomView are chosen
 * from four sources: built-in colors, built-in images, a paged list of shared images fetched from
 * a web service, and a favorites list read from SQLite that can be reordered by dragging. Tapping
 * a slot shows its background on a locked preview Husen, and tapping a list row or the preview
 * writes a background into the selected slot. The toggle group listener sets selectedSegmentID and
 * either rebuilds the adapter through refreshList or, for the shared source, resets paging and
 * calls requestData. The scroll, drag and activity-result handlers all branch on
 * selectedSegmentID. The complete button saves every slot, broadcasts the change and closes the
 * screen.
 */
package jp.velrilio.quickmemo.view.setting.husenlist

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.Fuel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.button.MaterialButtonToggleGroup
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.CanvasBottomView
import jp.velrilio.quickmemo.view.canvas.Husen
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import jp.velrilio.quickmemo.view.canvas.UserHusenBgData
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.HusenImageCategoryFragment
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.HusenImageShareActivity
import org.json.JSONObject

/**
 * Receives slot taps from CanvasBottomView (onHusenClick), row taps from the list (onItemClick)
 * and the chosen category from the category dialog (onListFragmentInteraction).
 */
class HusenListActivity :
    AppCompatActivity(),
    CanvasBottomView.HusenClickListener,
    HusenListViewHolder.ItemClickListener,
    HusenImageCategoryFragment.OnListFragmentInteractionListener {

    /**
     * Preview of one background; it is disabled and locked in onCreate, so it only displays and is
     * never edited here.
     */
    lateinit var sampleHusen: Husen
    /**
     * Replaced by each refreshList call; requestData compares it with the adapter captured at
     * request time to drop responses meant for a list that is no longer shown.
     */
    lateinit var adapter: HusenListAdapter
    /**
     * Stays -1 until the toggle group checks a button; while it is -1, refreshList matches no
     * branch and getMovementFlags allows no drag.
     */
    var selectedSegmentID: Int = -1

    var currentCategory: Int = Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue
    /**
     * Paging is 1-based. totalPage stays -1 until the first response sets it, so the scroll
     * loader's currentPage < totalPage test fails before then. nowLoading blocks a second page
     * request while one is in flight.
     */
    var currentPage: Int = 1
    var totalPage: Int = -1
    var nowLoading = false
    /**
     * Kept so onListFragmentInteraction can dismiss the dialog once a category is picked.
     */
    var categoryDialog: HusenImageCategoryFragment? = null
    /**
     * Matched in onActivityResult to recognise the result of HusenImageShareActivity.
     */
    val REQUESTCODE_HUSENIMAGESHARE = 100
    lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * These literals exceed the Int range, so the list holds Longs. refreshList converts them with
     * toInt(), which keeps the low 32 bits; an FF alpha byte therefore yields a negative Int ARGB
     * value. The list order is the display order.
     */
    val HUSENLIST_COLOR =
        listOf(
            0xFFDE3C3C,
            0xFFDE6C3C,
            0xFFDE9D3C,
            0xFFDECE3C,
            0xFFBDDE3C,
            0xFF8DDE3C,
            0xFF5CDE3C,
            0xFF3CDE4C,
            0xFF3CDE7D,
            0xFF3CDEAD,
            0xFF3CDEDE,
            0xFF3CADDE,
            0xFF3C7DDE,
            0xFF3C4CDE,
            0xFF5C3CDE,
            0xFF8D3CDE,
            0xFFBD3CDE,
            0xFFDE3CCE,
            0xFFDE3C9D,
            0xFFDE3C6C,
            0xFF000000,
            0xFF404040,
            0xFF808080,
            0xFFBFBFBF,
            0xFFFFFFFF
        )

    /**
     * Display order of the built-in images; refreshList prefixes each number with "img", so the
     * first entry, 27, becomes the name "img27".
     */
    val HUSENLIST_IMAGE =
        listOf(27, 26, 25, 21, 20, 19, 18, 17, 16, 30, 29, 28, 15, 14, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 24, 23, 22)

    override fun onResume() {
        super.onResume()
    }

    /**
     * The order of steps matters. The toggle group listener must be registered before the saved
     * segment is checked, because that check fires the listener, and the listener's refreshList is
     * what first assigns the lateinit adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_husen_list)
        findViewById<FrameLayout>(R.id.husenListBgLayout).background = CommonUtil.getBgBitmapDrawable(this)
        findViewById<CanvasBottomView>(R.id.canvas_bottom_view).updateForHusenList()
        findViewById<CanvasBottomView>(R.id.canvas_bottom_view).setHusenClickListener(this)
        // The preview starts with slot 0's background; the !! below throws if slot 0 has no data.
        val husenBgData: HusenBgData? = findViewById<CanvasBottomView>(R.id.canvas_bottom_view).getHusenBgData(0)
        sampleHusen = Husen(this)
        sampleHusen.isEnabled = false
        sampleHusen.setLock(true)
        findViewById<FrameLayout>(R.id.sampleHusenContainer).addView(sampleHusen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        sampleHusen.update(husenBgData!!)
        sampleHusen.text = getString(R.string.editHusenListDefault)
        // Copies whatever the preview currently shows, for example a background previewed by
        // tapping another slot, into the slot that is selected now.
        findViewById<FrameLayout>(R.id.sampleHusenContainer).setOnClickListener {
            findViewById<CanvasBottomView>(R.id.canvas_bottom_view).update(
                findViewById<CanvasBottomView>(R.id.canvas_bottom_view).getSelectedHusenIndex(),
                sampleHusen.getHusenBgData()!!
            )
        }

        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))

        showAd()

        // Sends every slot's background, for indices 0 to husenNum - 1, as a Serializable
        // ArrayList. The loop is empty when husenNum is 0. onActivityResult reads the same extra
        // key back.
        findViewById<Button>(R.id.createBtn).setOnClickListener {
            val intent = Intent(this, HusenImageShareActivity::class.java)
            val husenList = ArrayList<HusenBgData>()
            val data = PropertyDirector.getInstance(this).husenNum
            for (i in 0..data - 1) {
                husenList.add(findViewById<CanvasBottomView>(R.id.canvas_bottom_view).getHusenBgData(i)!!)
            }
            intent.putExtra("husenBgDataList", husenList)
            startActivityForResult(intent, REQUESTCODE_HUSENIMAGESHARE)
        }

        // A new dialog is built on each tap, and it reports back through
        // onListFragmentInteraction.
        findViewById<Button>(R.id.categoryBtn).setOnClickListener {
            categoryDialog = HusenImageCategoryFragment()
            categoryDialog?.setListener(this@HusenListActivity)
            categoryDialog?.show(supportFragmentManager, "")
        }

        findViewById<Button>(R.id.completeBtn).setOnClickListener {

            // 当設定の確定
            val husenList = ArrayList<HusenBgData>()
            // Collects all slots in index order; a slot with no data makes the !! throw before
            // anything is saved.
            val data = PropertyDirector.getInstance(this).husenNum
            for (i in 0..data - 1) {
                husenList.add(findViewById<CanvasBottomView>(R.id.canvas_bottom_view).getHusenBgData(i)!!)
            }

            SQLiteManager(this).updateHusenList(husenList)
            // sendBroadcastSync runs the local receivers on this thread before it returns, so they
            // see the saved list before finish() closes the screen.
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(
                Intent().apply {
                    action = Config.IntentKey.CHANGE_HUSEN_LIST.name
                }
            )
            finish()
        }

        findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup)
            .addOnButtonCheckedListener { group, checkedId, isChecked ->
                if (isChecked) {
                    selectedSegmentID = group.checkedButtonId
                    if (selectedSegmentID == R.id.segmentShare) {
                        findViewById<Button>(R.id.categoryBtn).visibility = View.VISIBLE
                        onListFragmentInteraction(currentCategory)
                    } else {
                        findViewById<Button>(R.id.categoryBtn).visibility = View.INVISIBLE
                        // A share page still loading is dropped when it arrives (requestData).
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                        refreshList()
                    }

                    // Saves the segment as index 0 to 3, which the when block below maps back to a
                    // button on the next launch.
                    when (selectedSegmentID) {
                        R.id.segmentShare -> {
                            PropertyDirector.getInstance(this).lastSelectedHusenListSegmentIndex = 0
                        }
                        R.id.segmentImage -> {
                            PropertyDirector.getInstance(this).lastSelectedHusenListSegmentIndex = 1
                        }
                        R.id.segmentColor -> {
                            PropertyDirector.getInstance(this).lastSelectedHusenListSegmentIndex = 2
                        }
                        R.id.segmentFavorite -> {
                            PropertyDirector.getInstance(this).lastSelectedHusenListSegmentIndex = 3
                        }
                    }
                }
            }

        // Checking a button fires the listener above, which builds the first list. A stored index
        // outside 0 to 3 checks nothing, so no adapter is set yet.
        when (PropertyDirector.getInstance(this).lastSelectedHusenListSegmentIndex) {
            0 -> {
                findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).check(R.id.segmentShare)
            }
            1 -> {
                findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).check(R.id.segmentImage)
            }
            2 -> {
                findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).check(R.id.segmentColor)
            }
            3 -> {
                findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).check(R.id.segmentFavorite)
            }
        }

        findViewById<RecyclerView>(R.id.husenListView).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
                ) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                // Paging happens only on the shared source. For example, with totalPage 3 and
                // currentPage 1, reaching the bottom requests page 2, then page 3, and then stops;
                // nowLoading prevents repeated scroll events from sending duplicate requests.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    if (selectedSegmentID == R.id.segmentShare) {
                        val listAdapter = recyclerView.adapter!!
                        val itemCount = listAdapter.itemCount
                        // Load the next page once the list can no longer scroll down
                        if (!recyclerView.canScrollVertically(1) && !nowLoading) {
                            if (currentPage < totalPage) {
                                nowLoading = true
                                // The page is advanced before the request; requestData sets it
                                // back to page - 1 if the request fails.
                                currentPage += 1
                                requestData(getMethodName(), currentCategory, currentPage)
                            }
                        }
                    }
                }
            }
        )

        findViewById<RecyclerView>(R.id.husenListView).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.husenListView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Drag-to-reorder applies to the favorites list only; no swipe directions are granted in
        // any segment.
        itemTouchHelper = ItemTouchHelper(
            object : ItemTouchHelper.Callback() {

                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    // makeFlag with ACTION_STATE_DRAG grants only up and down drag; returning 0 in
                    // other segments disables all movement.
                    if (selectedSegmentID == R.id.segmentFavorite) {
                        return ItemTouchHelper.Callback.makeFlag(
                            ItemTouchHelper.ACTION_STATE_DRAG,
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN
                        )
                    } else {
                        return 0
                    }
                }

                override fun onSelectedChanged(
                    viewHolder: RecyclerView.ViewHolder?,
                    actionState: Int
                ) {
                    super.onSelectedChanged(viewHolder, actionState)
                    // Lifts the dragged row by scaling it to 1.01 and fading it to 0.8 alpha over
                    // 100 ms; clearView animates back to 1.0 over 50 ms. viewHolder is non-null
                    // while a drag is starting.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        val pvhX = PropertyValuesHolder.ofFloat("scaleX", viewHolder!!.itemView.scaleX, 1.01f)
                        val pvhY = PropertyValuesHolder.ofFloat("scaleY", viewHolder.itemView.scaleY, 1.01f)
                        val pvhAlpha = PropertyValuesHolder.ofFloat("alpha", viewHolder.itemView.alpha, 0.8f)
                        val animator =
                            ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemView, pvhX, pvhY, pvhAlpha)
                        animator.duration = 100
                        animator.start()
                    }
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {

                    val fromPosition = viewHolder.adapterPosition // 移動前
                    val toPosition = target.adapterPosition // 移動後

                    // Removing and then inserting shifts the rows in between. For example, moving
                    // from 0 to 2 turns [A, B, C] into [B, C, A].
                    val item = adapter.itemList[fromPosition]
                    adapter.itemList.removeAt(fromPosition) // 移動前の位置から該当の要素を削除
                    adapter.itemList.add(toPosition, item) // 移動先の位置から該当の要素を追加

                    adapter.notifyItemMoved(fromPosition, toPosition)
                    // Rewrites every row's index as its stored sort order, keyed by bgName, so the
                    // saved order matches the order on screen after each single step of a move.
                    for (i in 0..adapter.itemList.size - 1) {
                        SQLiteManager(this@HusenListActivity).updateAddedHusenSort(i, adapter.itemList[i].husenBgData.bgName)
                    }

                    // Returning true tells ItemTouchHelper that the move was applied to the data.
                    return true
                }

                // Left empty because getMovementFlags grants no swipe directions.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, position: Int) {
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // Moves only the holder's listLayout rather than the whole item view; the cast
                    // assumes every row is a HusenListViewHolder.
                    val holder = (viewHolder as HusenListViewHolder)
                    getDefaultUIUtil()
                        .onDraw(c, recyclerView, holder.listLayout, dX, dY, actionState, isCurrentlyActive)
                }

                override fun clearView(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ) {
                    super.clearView(recyclerView, viewHolder)
                    val pvhX = PropertyValuesHolder.ofFloat("scaleX", viewHolder.itemView.scaleX, 1.0f)
                    val pvhY = PropertyValuesHolder.ofFloat("scaleY", viewHolder.itemView.scaleY, 1.0f)
                    val pvhAlpha = PropertyValuesHolder.ofFloat("alpha", viewHolder.itemView.alpha, 1.0f)
                    val animator =
                        ObjectAnimator.ofPropertyValuesHolder(viewHolder.itemView, pvhX, pvhY, pvhAlpha)
                    animator.duration = 50
                    animator.start()
                }
            }
        )
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.husenListView))
        findViewById<RecyclerView>(R.id.husenListView).addItemDecoration(itemTouchHelper)
    }

    /**
     * Subscribers get a zero-height ad area and no ad request. Everyone else gets the ads SDK
     * initialised, a banner load and a height of 50 dp converted to pixels.
     */
    fun showAd() {
        if (BillingClientUtil.getInstance(this).isSubscribed()) {
            val layoutParams = findViewById<AdView>(R.id.adView).layoutParams
            layoutParams.height = 0
            findViewById<AdView>(R.id.adView).layoutParams = layoutParams
        } else {
            MobileAds.initialize(this, resources.getString(R.string.ad_app_id))
            findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
            findViewById<AdView>(R.id.adView).layoutParams.height = CommonUtil.dp2px(
                this,
                50
            )
        }
    }

    /**
     * The "all" category uses getLastImages; any other category uses getCategoryImage together
     * with the categoryId parameter.
     */
    fun getMethodName(): String {
        if (currentCategory == Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue) {
            return "getLastImages"
        } else {
            return "getCategoryImage"
        }
    }

    /**
     * Called both by the category dialog and by the segment listener when the shared source is
     * checked. refreshList installs an empty adapter for the shared segment, so page 1 fills a
     * fresh list. nowLoading stays true until that response is handled.
     */
    override fun onListFragmentInteraction(categoryId: Int) {
        categoryDialog?.dismiss()
        categoryDialog = null

        nowLoading = true
        currentPage = 1
        currentCategory = categoryId
        findViewById<Button>(R.id.categoryBtn).text = PropertyDirector.getInstance(this).categoryNameFromCategoryId(categoryId)
        refreshList()
        requestData(getMethodName(), currentCategory, currentPage)
    }

    /**
     * Posts a JSON request for one page of shared images and appends the items the adapter does
     * not have yet. List changes and loading flags are applied inside runOnUiThread.
     */
    fun requestData(callMethodName: String, categoryId: Int, page: Int) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // KotlinJsonAdapterFactory lets Moshi serialize the Kotlin RequestDTO through reflection.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val requestJsonAdapter = moshi.adapter(RequestDTO::class.java)
        var headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // Uses the HTTP Basic scheme with a credential taken from Config.
        headers["Authorization"] = "Basic " + Config.BASIC_IDPASS
        // Asks for 30 images per page, the same page size the duplicate check below assumes.
        val dto = RequestDTO(method = callMethodName, params = hashMapOf("uuid" to PropertyDirector.getInstance(this).uuid, "categoryId" to categoryId, "nbImages" to 30, "page" to page))
        // Captured so the callback can tell whether the list has been replaced since this request
        // was sent.
        val requestedAdapter = adapter
        Fuel.post("https://api.example/ws/index.php")
            .header(headers)
            .body(requestJsonAdapter.toJson(dto)).responseString { request, response, result ->
                val (responseString) = result
                // A response for a list since replaced (another segment or category) is dropped;
                // the list now shown waits for its own request.
                if (requestedAdapter !== adapter) {
                    return@responseString
                }
                // A failed request (no network, a server error) has no text. The page counts as
                // not loaded, so scrolling to the end asks for it again.
                if (responseString == null) {
                    runOnUiThread {
                        currentPage = page - 1
                        nowLoading = false
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    }
                    return@responseString
                }
                // The "result" field holds a JSON string that is parsed a second time. Its "page"
                // value becomes totalPage and "items" holds the rows. Malformed text makes
                // JSONObject throw JSONException.
                val responseJsonObj = JSONObject(responseString).getString("result")
                val resultJsonObj = JSONObject(responseJsonObj)
                totalPage = resultJsonObj.getInt("page")
                val docs = resultJsonObj.getJSONArray("items")

                for (i in 0..docs.length() - 1) {
                    val doc = docs.getJSONObject(i)
                    val vote = doc.getInt("vote")
                    val imagePath = doc.getString("path")
                    val userPseudo = doc.getString("user_pseudo")
                    val userId = doc.getInt("user_id")
                    val category = doc.getInt("category")
                    // Skip items already in the list (30 items per page)
                    if (adapter.itemCount - 1 < (currentPage - 1) * 30 + i) {
                        adapter.add(
                            UserHusenBgData(
                                userId,
                                vote,
                                category,
                                userPseudo,
                                HusenBgData("user", 0, imagePath),
                                server_id = doc.getInt("id")
                            )
                        )
                    }
                }

                runOnUiThread {
                    adapter.notifyDataSetChanged()
                    nowLoading = false
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUESTCODE_HUSENIMAGESHARE -> {

                    // The share screen returns the slot list under the same key it received; each
                    // entry is written back to the slot with the same index.
                    val husenList = data!!.getSerializableExtra("husenBgDataList") as List<HusenBgData>
                    for (i in 0..husenList.size - 1) {
                        findViewById<CanvasBottomView>(R.id.canvas_bottom_view).update(i, husenList[i])
                    }

                    // The favorites list is rebuilt from the database so it reflects changes made
                    // on the share screen.
                    if (selectedSegmentID == R.id.segmentFavorite) {
                        refreshList()
                    }
                }
            }
        }
    }

    /**
     * Starts a drag for a given row without a long press; getMovementFlags still decides whether
     * the row may move.
     */
    fun startDragging(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * Builds a new adapter for the current segment. The shared segment and -1 match no branch and
     * get an empty list, which requestData then fills.
     */
    fun refreshList() {

        // 一覧データを生成
        val data = ArrayList<UserHusenBgData>()
        when (selectedSegmentID) {
            R.id.segmentColor -> {
                for (i in 0..HUSENLIST_COLOR.size - 1) {
                    // Color rows carry the ARGB Int with type "color" and an empty name.
                    data.add(UserHusenBgData(0, 0, 0, "", HusenBgData("color", HUSENLIST_COLOR[i].toInt(), "")))
                }
            }
            R.id.segmentImage -> {
                for (i in 0..HUSENLIST_IMAGE.size - 1) {
                    // Built-in image rows carry type "system" and a name such as "img27".
                    data.add(UserHusenBgData(0, 0, 0, "", HusenBgData("system", 0, "img" + HUSENLIST_IMAGE[i])))
                }
            }
            // User-added favorites come first, in database order, followed by backgrounds the
            // current note uses that are not already listed, compared by path. For example, added
            // [a, b] and in use [b, c] give [a, b, c].
            R.id.segmentFavorite -> {
                val userHusenList = SQLiteManager(this).select(SQL.SELECT_USER_ADDED_HUSEN)
                val addedUrl = ArrayList<String>()
                for (i in 0..userHusenList.size - 1) {
                    data.add(UserHusenBgData(0, 0, 0, "", HusenBgData("user", 0, userHusenList.get(i).get("path").toString())))
                    addedUrl.add(userHusenList.get(i).get("path").toString())
                }
                val usingHusenList = SQLiteManager(this).select(SQL.SELECT_USING_HUSEN, arrayOf(PropertyDirector.getInstance(this).noteId))
                for (item in usingHusenList) {
                    if (addedUrl.indexOf(item["bg_name"] as String) == -1) {
                        data.add(UserHusenBgData(0, 0, 0, "", HusenBgData("user", 0, item["bg_name"] as String)))
                    }
                }
            }
        }
        // The segment ID is passed so the adapter knows which source it shows.
        adapter = HusenListAdapter(this, this@HusenListActivity, data, selectedSegmentID)
        findViewById<RecyclerView>(R.id.husenListView).adapter = adapter
    }

    /**
     * Tapping a slot only previews its background; nothing is saved until a row or the preview is
     * tapped.
     */
    override fun onHusenClick(husenBgData: HusenBgData) {
        sampleHusen.update(husenBgData)
    }

    override fun onItemClick(viewHolder: HusenListViewHolder, position: Int) {
        // Reads the adapter attached to the RecyclerView, not the field, and writes the tapped
        // row's background into the selected slot.
        val adapter = findViewById<RecyclerView>(R.id.husenListView).adapter as HusenListAdapter
        findViewById<CanvasBottomView>(R.id.canvas_bottom_view).update(
            findViewById<CanvasBottomView>(R.id.canvas_bottom_view).getSelectedHusenIndex(),
            adapter.getItem(position).husenBgData
        )
    }
}
