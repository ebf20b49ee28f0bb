/*
 * Fetches a help index as JSON and shows it as an always-expanded list of sections whose rows open
 * articles in WebActivity. onCreate sends a Fuel POST to one of two addresses, chosen by the
 * language setting. The callback hides the progress bar and parses the response into usageInfo. On
 * the UI thread it then binds UsageListAdapter to that same list and wires the click handlers. A
 * failed request shows an alert that finishes the activity. isClicked is set by a row tap and
 * cleared in onResume, so one visit starts at most one article.
 */
package jp.velrilio.quickmemo.view.setting.explain

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.UsageRowDAO
import jp.velrilio.quickmemo.data.UsageSectionDAO
import jp.velrilio.quickmemo.view.setting.WebActivity

import kotlinx.android.synthetic.main.activity_usage.*

import org.jetbrains.anko.alert

class UsageActivity : AppCompatActivity(){


    /**
     * Set by the first row tap and cleared in onResume, so rapid repeat taps start WebActivity
     * only once.
     */
    var isClicked = false
    /**
     * The adapter is built on this same list, so the group and child positions from a click index
     * straight into it.
     */
    var usageInfo: MutableList<UsageSectionDAO> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage)
        setSupportActionBar(toolbar)
        supportActionBar?. apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        val helpURL = if (PropertyDirector.getInstance(this).isLangJapanese) {
            "https://app.example/quickmemohelp_android.txt"
        } else {
            "https://app.example/quickmemohelp_android_en.txt"
        }
        helpURL.httpPost().responseJson { _, _, result ->
            runOnUiThread {
                // The progress bar is hidden whether the request succeeded or failed.
                progressBar.visibility = View.INVISIBLE
            }
            when (result) {
                is Result.Success -> {
                    val json = result.value
                    // Expects result.help to be an array of sections, each with a title and a row
                    // array whose items carry title, article_id and advanced.
                    val sections = json.obj().getJSONObject("result").getJSONArray("help")
                    for (i in 0 until sections.length()) {
                        val row: MutableList<UsageRowDAO> = mutableListOf()
                        // 指定された1セクション
                        val usageRow = sections.getJSONObject(i).getJSONArray("row")
                        // 1レコード
                        for (j in 0 until usageRow.length()) {
                            val rowObj = usageRow.getJSONObject(j)
                            val title = rowObj.getString("title")
                            val aid = rowObj.getInt("article_id")
                            val isAdvanced = rowObj.getBoolean("advanced")
                            row.add(UsageRowDAO(title, aid, isAdvanced))
                        }
                        val sectionTitle = sections.getJSONObject(i).getString("title")
                        // Sections are appended in response order, which becomes the group order
                        // in the list.
                        usageInfo.add(UsageSectionDAO(sectionTitle, row))
                    }
                    runOnUiThread {
                        usageList.setAdapter(UsageListAdapter(this, usageInfo));
                        // i and j are the group and child positions. The tapped row's article_id
                        // goes on the end of the help address as the p query value, so id 42 ends
                        // in ?p=42.
                        usageList.setOnChildClickListener { _, _, i, j, _ ->

                            if (!isClicked) {
                                isClicked = true
                                val intent = Intent(this@UsageActivity, WebActivity::class.java)
                                intent.putExtra(Config.IntentKey.WEB_URL.name, "https://help.example/?p=" + usageInfo[i].rows[j].articleID)
                                startActivity(intent)
                            }

                            true
                        }
                        // Every group is expanded once the adapter is set.
                        for(i in 0 until usageList.expandableListAdapter.groupCount) {
                            usageList.expandGroup(i)
                        }
                        // Returning true consumes group clicks, so the expanded sections cannot be
                        // collapsed.
                        usageList.setOnGroupClickListener { _, _, _, _ -> true }
                    }
                }
                is Result.Failure -> {
                    runOnUiThread {
                        // Being non-cancelable, the alert can only be closed with OK, which also
                        // closes the screen.
                        alert(getString(R.string.networkerrormsg)) {
                            isCancelable = false
                            positiveButton(android.R.string.ok) {
                                finish()
                            }
                        }.show()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared on return from WebActivity, so the next tap can open another article.
        isClicked = false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up finishes the activity; other items go to the default handling.
        return if(item?.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
