/*
 * Shows a dialog listing image-share categories for the user to pick from. With requestCount set,
 * it posts a getCategoriesCount request and reads the count for each category from the reply. It
 * then puts an "all" entry holding their sum at the front and hands the list to
 * HusenImageCategoryRecyclerViewAdapter. Otherwise it lists every category but "all" with a count
 * of -1 and sends no request. Taps go to the listener given through setListener, which must be set
 * before the adapter is built.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.kittinunf.fuel.Fuel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.RequestDTO

import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 * requestCount defaults to true; false skips the network request, so no counts and no "all" entry
 * are shown.
 */
class HusenImageCategoryFragment(val requestCount: Boolean = true) : DialogFragment() {

    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    lateinit var categoryListView: RecyclerView
    lateinit var progressBar: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.husenimage_category_list, container, false)
        categoryListView = view.findViewById(R.id.categoryListView)

        categoryListView.layoutManager = LinearLayoutManager(context)
        this.progressBar = view.findViewById(R.id.progressBar)

        // The progress bar is hidden only once an adapter is set or, on a failed request, by the
        // error path in the callback.
        if(requestCount) {
            requestAndSetCategoryData()
        }else{
            val categorys = Config.HUSEN_IMAGE_CATEGORY.values()
            val categoryList = ArrayList<HusenImageCategoryData>()
            for(category in categorys){
                // Unlike the counted path, no "all" entry is added, so the list holds one row for
                // each other category, each with fileNum -1, which the adapter shows without a
                // count.
                if(category != Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll) {
                    categoryList.add(HusenImageCategoryData(category.rawValue,-1))
                }
            }


            // onCreateView already runs on the main thread, so runOnUiThread runs this block at
            // once; the fragment is attached at this point, so activity and context are non-null
            // here.
            activity!!.runOnUiThread {
                categoryListView.adapter =
                    HusenImageCategoryRecyclerViewAdapter(context!!, categoryList, listener)
                progressBar.visibility = View.INVISIBLE
            }


        }
        return view
    }

    /**
     * The adapter keeps the listener it is built with, so this must be called before onCreateView
     * or before the reply arrives for taps to be reported.
     */
    fun setListener(listener: OnListFragmentInteractionListener) {
        this.listener = listener
    }

    /**
     * Returns before the reply arrives; the list is filled and the progress bar hidden only from
     * the response callback.
     */
    fun requestAndSetCategoryData(){
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val jsonAdapter = moshi
            .adapter<RequestDTO>(RequestDTO::class.java)
        // Config.BASIC_IDPASS goes after "Basic " as it stands, so it must already be in the
        // encoded form that the Basic scheme expects.
        val headers = hashMapOf<String, String>(
            "Content-Type" to "application/json",
            "Authorization" to "Basic ${Config.BASIC_IDPASS}"
        )
        jsonAdapter.toJson(
            RequestDTO(
                method = "getCategoriesCount"
            )
        )?.let {
            Fuel.post("https://memo-service.example/ws/index.php")
                .header(headers)
                .body(it)
                .responseString { _, _, result ->
                    val (data, _) = result
                    // A failed request (no connection, an error status) carries no data: the
                    // progress bar is hidden and the failure told, unless the dialog has been closed.
                    if (data == null) {
                        activity?.runOnUiThread {
                            progressBar.visibility = View.INVISIBLE
                            activity!!.alert(R.string.networkerrormsg) { positiveButton(android.R.string.ok) {} }.show()
                        }
                        return@responseString
                    }
                    val categorys = Config.HUSEN_IMAGE_CATEGORY.values()
                    val categoryList = ArrayList<HusenImageCategoryData>()
                    // The reply is an object whose "result" field, read as text, is parsed again
                    // as an object keyed by category rawValue.
                    val resultJsonObj = JSONObject(data)
                    val dataJson = JSONObject(resultJsonObj.getString("result"))
                    var allFile = 0
                    for(category in categorys){
                        if(category != Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll) {
                            // Keys are the rawValue in decimal text, e.g. rawValue 3 is looked up
                            // as "3".
                            val key = category.rawValue.toString()
                            // getString also returns numeric values as text, so the count may
                            // arrive as a JSON number or a string; either is turned into an Int
                            // here.
                            val fileNum = dataJson.getString(key).toInt()
                            // Running sum for the "all" entry: counts 2, 0 and 5 leave allFile at
                            // 7.
                            allFile += fileNum
                            categoryList.add(HusenImageCategoryData(category.rawValue,fileNum))
                        }
                    }
                    // The "all" entry goes first and holds the total of all categories
                    categoryList.add(0,HusenImageCategoryData(Config.HUSEN_IMAGE_CATEGORY.imageshareCategoryAll.rawValue,allFile))
                    // Once the dialog has been closed there is no activity and nothing to fill.
                    activity?.runOnUiThread {
                        categoryListView.adapter =
                            HusenImageCategoryRecyclerViewAdapter(context!!, categoryList, listener)
                        progressBar.visibility = View.INVISIBLE
                    }
                }
        }
    }

    /**
     * Clearing the listener affects only adapters built after this point; an adapter already set
     * keeps the listener it was constructed with.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    /**
     * Implemented by the host to receive the categoryId of the tapped row, including the "all"
     * entry's ID when counts were requested.
     */
    interface OnListFragmentInteractionListener{
        fun onListFragmentInteraction(categoryId: Int)
    }
}
