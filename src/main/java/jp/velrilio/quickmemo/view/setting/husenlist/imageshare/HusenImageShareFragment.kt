/*
 * Shows a paged list of shared user images, either newest or ranked, fetched from a JSON web
 * service and optionally narrowed to one category. onCreate reads the list type. onCreateView
 * wires the ad, the list, the scroll listener and the category menu, then asks for page 1.
 * requestData posts the request and appends each reply's items to the adapter on the UI thread.
 * The scroll listener, the category callback and the reply handler share nowLoading, currentPage,
 * currentCategory and totalPage, which gate further requests and let outdated replies be
 * recognised and dropped.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.github.kittinunf.fuel.Fuel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.ArrayList

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.view.canvas.UserHusenBgData
import jp.velrilio.quickmemo.view.canvas.HusenBgData

import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 * Bundle key under which newInstance stores the list type that onCreate reads back.
 */
private const val ARG_PARAM_TYPE = "param1"

/**
 * Also acts as the listener that HusenImageCategoryFragment calls back when a category is picked.
 */
class HusenImageShareFragment : Fragment(), HusenImageCategoryFragment.OnListFragmentInteractionListener {
    lateinit var listView: ListView
    lateinit var progressBar: ProgressBar
    lateinit var adView: AdView
    lateinit var adapter: UserHusenListAdapter

    /**
     * Held so the category picker can be dismissed from onListFragmentInteraction; null while no
     * picker is open.
     */
    var categoryDialog: HusenImageCategoryFragment? = null

    /**
     * Either "new" or anything else, which getMethodName treats as ranking.
     */
    private var listType: String? = null

    /**
     * True while a request is outstanding; it stops the scroll listener from starting another page
     * load.
     */
    var nowLoading = false
    var currentCategory = Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue
    var currentPage = 1
    /**
     * Page limit from the last reply. It starts at -1, so currentPage < totalPage is false and no
     * scroll-triggered paging happens before the first reply arrives.
     */
    var totalPage = -1

    /**
     * Picks the service method from two choices, the list type and whether the all-categories
     * value is selected; for example, ranking with a specific category gives
     * getRankedCategoryImage.
     */
    fun getMethodName(): String {
        // 新着の場合
        if(listType == "new") {
            if(currentCategory == Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue) {
                return "getLastImages"
            } else {
                return "getCategoryImage"
            }
        }

        //　ランキングの場合
        if(currentCategory == Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue) {
            return "getRankedImages"
        } else {
            return "getRankedCategoryImage"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            listType = it.getString(ARG_PARAM_TYPE)
        }

        setHasOptionsMenu(true)

        // Only the two known types set a title; any other value leaves the toolbar title
        // unchanged.
        if(listType == "new") {
            activity!!.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.imageshareTitleNew)
        } else if(listType == "ranking") {
            activity!!.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.imageshareTitleRanking)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_husen_image_share, container, false)

        adView = view.findViewById(R.id.adView)
        this.showAd(context!!)
        progressBar = view.findViewById(R.id.progressBar)
        listView = view.findViewById(R.id.listView)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView?, firstVisibleItem: Int,
                visibleItemCount: Int, totalItemCount: Int
            ) {
                val last = firstVisibleItem + visibleItemCount
                // Loads the next page once the last visible row is within 10 of the end. With 30
                // rows, first visible 15 and 6 visible, last is 21 > 20, so page 2 is requested if
                // totalPage allows.
                if (totalItemCount != 0 && last > (totalItemCount - 10) && !nowLoading && currentPage < totalPage) {
                    nowLoading = true
                    currentPage++
                    requestData(getMethodName(), currentCategory, currentPage)
                }
            }
        })

        adapter = UserHusenListAdapter(context!!, ArrayList<UserHusenBgData>())
        listView.adapter = adapter

        // Handles the menu inflated in onCreateOptionsMenu. Every item click is reported as
        // consumed, but only the category item opens the picker.
        activity!!.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                //　カテゴリー選択ボタン
                if (item?.itemId == R.id.menusHusenShareCategory) {
                    categoryDialog = HusenImageCategoryFragment()
                    categoryDialog?.setListener(this@HusenImageShareFragment)
                    categoryDialog?.show(getFragmentManager()!!, "")
                }
                return true
            }
        })

        // Initial load of page 1 for the current type and category; the flag is set first so
        // scrolling cannot start a parallel request.
        nowLoading = true
        requestData(getMethodName(), currentCategory, currentPage)

        return view
    }

    /**
     * A new category restarts at page 1 with reset, so the reply builds a fresh adapter. A
     * still-pending reply for the old category fails the category check in requestData and is
     * dropped.
     */
    override fun onListFragmentInteraction(categoryId: Int) {
        categoryDialog?.dismiss()
        categoryDialog = null

        nowLoading = true
        currentPage = 1
        currentCategory = categoryId
        requestData(getMethodName(), currentCategory, currentPage, true)
    }

    fun requestData(callMethodName: String, categoryId: Int, page: Int, reset: Boolean = false) {

        progressBar.visibility = View.VISIBLE

        // The request body is a RequestDTO serialised by Moshi, carrying the method name and its
        // parameters.
        val requestAdapter = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(RequestDTO::class.java)

        val headers = hashMapOf("Content-Type" to "application/json",
            "Authorization" to "Basic " + Config.BASIC_IDPASS)

        // nbImages of 30 is the page size that the duplicate check in the reply loop relies on.
        val params = hashMapOf<String, Any>(
            "uuid" to PropertyDirector.getInstance(context!!).uuid,
            "categoryId" to categoryId,
            "nbImages" to 30,
            "page" to page
        )
        val requestDTO = RequestDTO(method = callMethodName, params = params)

        Fuel.post("https://service.example/quickmemo/ws/index.php")
            .header(headers)
            .body(requestAdapter.toJson(requestDTO))
            .responseString { request, response, result ->
                val (data, _) = result
                // Nothing is left to fill once the fragment is detached, and a reply for an
                // earlier category or page is dropped: the newer request clears nowLoading.
                if (activity == null || categoryId != currentCategory || page != currentPage) return@responseString
                // A failed request (no connection, an error status) carries no data: the page is
                // given back, so the next scroll to the end asks for it again.
                if (data == null) {
                    activity!!.runOnUiThread {
                        // Example: a failed page 3 sets currentPage back to 2, so the next trigger
                        // increments it to 3 again.
                        currentPage = page - 1
                        nowLoading = false
                        progressBar.visibility = View.INVISIBLE
                        activity!!.alert(R.string.networkerrormsg) { positiveButton(android.R.string.ok) {} }.show()
                    }
                    return@responseString
                }
                val res = JSONObject(data).getString("result")
                val resObject = JSONObject(res)

                // The reply's page value is kept as the limit the scroll listener compares
                // currentPage against.
                totalPage = resObject.getInt("page")

                val jsonArray = resObject.getJSONArray("items")

                // On a category change the old rows are discarded by starting from an empty
                // adapter, which is attached to the list further down.
                if(reset) {
                    adapter = UserHusenListAdapter(context!!, ArrayList<UserHusenBgData>())
                }

                for(index in 0..(jsonArray.length() -1)) {
                    val jsonData = jsonArray.getJSONObject(index)

                    val vote = jsonData.getInt("vote")
                    val imgPath = jsonData.getString("path")
                    val userPseudo = jsonData.getString("user_pseudo")
                    val userId = jsonData.getInt("user_id")
                    val category = jsonData.getInt("category")

                    // ２回続けてリクエストがきたときへの対処
                    if( (adapter.count - 1) < (index + ((currentPage - 1 ) * 30) )) {
                        adapter.add(
                            UserHusenBgData(
                                userId,
                                vote, category, userPseudo, HusenBgData("user", 0, imgPath)))
                    }
                }

                // Adapter changes reach the list on the UI thread: a reset adapter is attached,
                // otherwise the list is told its data grew.
                activity!!.runOnUiThread {
                    if(reset) {
                        listView.adapter = adapter
                    } else {
                        adapter.notifyDataSetChanged()
                    }
                    // On success the flag is cleared only after the list is updated, which allows
                    // the next scroll-triggered request.
                    nowLoading = false
                    progressBar.visibility = View.INVISIBLE
                }
            }
    }

    /**
     * Subscribers get the ad view collapsed to zero height; others get the ad SDK initialised, an
     * ad loaded and the view sized to its content.
     */
    fun showAd(context: Context) {
        if(BillingClientUtil.getInstance(context).isSubscribed()) {
            val param = adView.layoutParams
            param.height = 0
            adView.layoutParams = param
        } else {
            MobileAds.initialize(context,
                getResources().getString(R.string.ad_app_id))
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)

            adView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Inflates the menu that holds the category button handled by the toolbar listener.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.husen_share_actionbar_menu, menu)
    }

    companion object {

        /**
         * Builds the fragment with its list type in the arguments, read back in onCreate.
         */
        @JvmStatic
        fun newInstance(type: String) =
            HusenImageShareFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM_TYPE, type)
                }
            }
    }
}
