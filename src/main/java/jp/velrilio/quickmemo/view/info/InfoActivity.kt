/*
 * Shows app news in one of three modes, chosen from a bottom navigation bar: a release note passed
 * in by the launching intent, a list of entries fetched from a server by type, or the official
 * account page opened in an outside viewer. onCreate reads the intent extras into isForReleaseInfo
 * and newsInfo before it wires the bar, because the news tab's branch depends on them. loadInfo
 * posts type, account and language, parses the JSON reply into TweetInfoDAO items and hands them
 * to InfoListAdapter. A failed request or an unreadable body shows an error alert that cannot be
 * cancelled.
 */
package jp.velrilio.quickmemo.view.info

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.bottomnavigation.BottomNavigationView

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.TweetInfoDAO

import kotlinx.android.synthetic.main.activity_info.*

import org.jetbrains.anko.alert
import org.json.JSONException

class InfoActivity : AppCompatActivity() {

    /**
     * True when the screen was opened to show a single release note; it also changes what the news
     * tab loads.
     */
    var isForReleaseInfo: Boolean =false
    /**
     * Read from the "info" extra only when isForReleaseInfo is true; loadInfo("release")
     * dereferences it with !!, so that mode relies on the extra being present.
     */
    var newsInfo: TweetInfoDAO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        setSupportActionBar(toolbar)
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        // A missing extra defaults to false, which gives the server-backed news list.
        isForReleaseInfo = this.intent.getBooleanExtra("isForReleaseInfo", false)
        if(this.isForReleaseInfo){
            newsInfo = this.intent.getSerializableExtra("info") as TweetInfoDAO
        }
        this._setNavigationStyle()
        bottomNavigation.setOnNavigationItemSelectedListener {
            when(it.itemId){
                R.id.tabOfficial -> {
                    this.showTwitter()
                    true
                }
                R.id.tabNews -> {
                    // The news tab shows either the release note that was passed in or the
                    // server's "info" entries, while the tweet tab always requests "etc".
                    if(isForReleaseInfo){
                        this.loadInfo("release")
                    } else {
                        this.loadInfo("info")
                    }
                    true
                }
                R.id.tabTweet -> {
                    this.loadInfo("etc")
                    true
                }
                else -> {
                    // Returning false for an unknown id leaves the current selection unchanged.
                    false
                }
            }
        }
        // This is set after the listener is attached, so the news tab is the one shown as selected
        // on entry.
        bottomNavigation.selectedItemId = R.id.tabNews
    }

    /**
     * 種別に応じたお知らせを読み込んで表示する
     */
    fun loadInfo(type: String){
        // Release mode needs no network: it swaps the visible layout, fills the text from newsInfo
        // and returns before any request is made.
        if(type == "release"){
            releaseInfoLayout.visibility = View.VISIBLE
            infoList.visibility = View.INVISIBLE
            releaseInfoText.text = newsInfo!!.text
            // Non-Japanese settings get the English header image; with Japanese, the image the
            // layout sets is kept.
            if(!PropertyDirector.getInstance(this).isLangJapanese){
                headerImage.setImageResource(R.mipmap.info_default_en)
            }
            return
        } else {
            // The other types show the list before the request, so the old entries stay visible
            // until the new adapter arrives.
            releaseInfoLayout.visibility = View.INVISIBLE
            infoList.visibility = View.VISIBLE
        }
        var account: String
        var language: String
        // Account and lang both follow the app's language setting, so the server is always asked
        // for a matching pair, Japanese or English.
        if(PropertyDirector.getInstance(this).isLangJapanese){
            account = "@exampleDevJa"
            language = "ja"
        } else {
            account = "@exampleAppEn"
            language = "en"
        }
        "https://info-server.example/twitter/tweetinfoget.php".httpPost(listOf("type" to type, "account" to account, "lang" to language)).responseJson { _, _, resultPost ->
            when (resultPost) {
                is Result.Success -> {
                    // Expects result.tweets as an array. Each entry needs title, text, version,
                    // tweettime and a url array; a body without them shows the error alert, as a
                    // failed request does.
                    val listItem = ArrayList<TweetInfoDAO>()
                    try {
                        // A missing key or a wrong type in any entry throws JSONException and
                        // drops the whole list, not just that entry.
                        val resultJson = resultPost.value.obj().getJSONObject("result").getJSONArray("tweets")
                        for(index in 0 until resultJson.length()){
                            val item = resultJson.getJSONObject(index)
                            val urlArray = item.getJSONArray("url")
                            val urlList = ArrayList<String>()
                            // Copies the url array into a plain list so the DAO holds Strings
                            // rather than JSON.
                            for(indexUrl in 0 until urlArray.length()){
                                urlList.add(urlArray.getString(indexUrl))
                            }
                            listItem.add(TweetInfoDAO(item.getString("title"),
                                    item.getString("text"),
                                    item.getString("version"),
                                    item.getLong("tweettime"),
                                    urlList
                            ))
                        }
                    } catch (e: JSONException) {
                        // UI work is posted with runOnUiThread, which runs it at once if the
                        // callback is already on the main thread.
                        runOnUiThread {
                            alert("error") {
                            }.apply {
                                // Because the alert cannot be cancelled, only the OK button
                                // dismisses it, and no retry follows.
                                isCancelable = false
                                positiveButton(android.R.string.ok){}
                            }.show()
                        }
                        // Leaves the callback so the adapter is not replaced after a parse error.
                        return@responseJson
                    }
                    runOnUiThread {
                        // Each load installs a fresh adapter in place of the previous one.
                        infoList.adapter = InfoListAdapter(this, listItem)
                    }
                }
                is Result.Failure -> {
                    runOnUiThread {
                        alert("error") {
                        }.apply {
                            isCancelable = false
                            positiveButton(android.R.string.ok){}
                        }.show()
                    }
                }
            }
        }
    }

    /**
     * twitterを開く
     */
    fun showTwitter(){
        val url = if(PropertyDirector.getInstance(this).isLangJapanese){
            "https://twitter.com/exampleDevJa"
        } else {
            "https://twitter.com/exampleAppEn"
        }
        // The URL follows the same language choice as loadInfo, and ACTION_VIEW leaves the choice
        // of app to the system.
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * NavigationBarのスタイル設定
     */
    private fun _setNavigationStyle(){
        // The first matching state wins: checked items take the selected colour and all others the
        // base colour, for both labels and icons.
        val colorStateList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked),
                        intArrayOf(- android.R.attr.state_checked)),
        intArrayOf(
                this.getColor(R.color.TOGGLE_SELECTED_ON_FOR_INFO),
                this.getColor(R.color.BASE_COLOR)
        ))
        bottomNavigation.itemTextColor = colorStateList
        bottomNavigation.itemIconTintList = colorStateList
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            // The up arrow enabled in onCreate simply finishes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
