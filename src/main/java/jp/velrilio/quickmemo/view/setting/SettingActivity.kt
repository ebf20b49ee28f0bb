/*
 * Builds the settings screen as an always-expanded ExpandableListView of seven sections and opens
 * another screen when a row is tapped. onCreate sets up the toolbar with an up button, hands a
 * nested row list and a matching header list to SettingAdapter, then installs a child click
 * listener that picks the target by the tapped row's title string resource. The isClicked flag is
 * shared between that listener and onResume: a tap sets it, and returning to this screen clears
 * it. Every group is expanded at start, and group taps are consumed so that no section can
 * collapse.
 */
package jp.velrilio.quickmemo.view.setting

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ExpandableListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SettingDAO
import jp.velrilio.quickmemo.view.setting.backup.BackupActivity
import jp.velrilio.quickmemo.view.setting.bg.BgSelectActivity
import jp.velrilio.quickmemo.view.setting.canvasmenu.CanvasMenuListActivity
import jp.velrilio.quickmemo.view.setting.colorselector.TextColorSelectorActivity
import jp.velrilio.quickmemo.view.setting.explain.UsageActivity
import jp.velrilio.quickmemo.view.setting.gomibako.GomibakoActivity
import jp.velrilio.quickmemo.view.setting.husenheight.HusenHeightActivity
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListActivity
import jp.velrilio.quickmemo.view.setting.husenwidth.HusenWidthActivity
import jp.velrilio.quickmemo.view.setting.inquiry.InquiryActivity
import jp.velrilio.quickmemo.view.setting.passcode.PasscodeSettingActivity
import jp.velrilio.quickmemo.view.setting.sharemail.ShareMailActivity
import jp.velrilio.quickmemo.view.setting.textsizeselector.TextSizeSelectorActivity
import jp.velrilio.quickmemo.view.setting.upgrade.PlanActivity

class SettingActivity : AppCompatActivity() {

    /**
     * Guards against a double launch. Set on the first child tap and cleared in onResume (or at
     * once when the row starts nothing), so further taps are ignored until this screen resumes.
     */
    var isClicked =false
    /**
     * Passed with the PlanActivity launch; onActivityResult matches it but does nothing with the
     * result.
     */
    val REQUESTCODE_PLAN = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        findViewById<Toolbar>(R.id.toolbar).let {
            it.title = getString(R.string.settingMenuTitle) // titleを表示する
        }

        // Registering the toolbar as the action bar makes the up arrow appear, and taps on it
        // reach onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            // 戻るボタンの設定
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        findViewById<ExpandableListView>(R.id.expandableList).let {

            // Each inner list is one group of rows, shown in this order. The click listener
            // matches rows by titleRes, not by position, so rows can be reordered freely, but a
            // new row needs its own branch there. For example, data[4][1] is settingRowBg and
            // opens BgSelectActivity.
            val data = listOf<List<SettingDAO>>(
                listOf(SettingDAO(-1,R.string.plan_rowtitle)),
                listOf(SettingDAO(R.mipmap.setting_help,R.string.explainTitle),   SettingDAO(R.mipmap.support,R.string.settingRowContact)),
                listOf(SettingDAO(-1,R.string.settingRowSendFileWithMail)),
                listOf(SettingDAO(-1,R.string.settingRowGomibako)),
                listOf(SettingDAO(-1,R.string.settingRowHusenKind),SettingDAO(-1,R.string.settingRowBg),SettingDAO(-1,R.string.settingRowCanvasMenu),SettingDAO(-1,R.string.settingRowDispDate),SettingDAO(-1,R.string.settingRowDefaultHusenWidth),SettingDAO(-1,R.string.settingRowDefaultTextSize),SettingDAO(-1,R.string.settingRowDefaultTextColor),SettingDAO(-1,R.string.settingRowMaxHusenHeight)),
                listOf(SettingDAO(-1,R.string.settingRowBackup),
                    SettingDAO(-1,R.string.settingRowPassword),
                    SettingDAO(-1,R.string.twittercount),
                    SettingDAO(-1,R.string.settingRowDeleteAlert),SettingDAO(-1,R.string.settingRowDispNews)),
                listOf(SettingDAO(-1,R.string.settingPrivacyPolicy))
                )
            // There are seven headers, one per inner list of data and in the same order.
            val title = listOf(
                R.string.plan_title,
                R.string.settingSectionSupport,
                R.string.settingSectionShare,
                R.string.settingSectionGomibako,
                R.string.settingSectionCustomize,
                R.string.settingSectionSetting,
                R.string.settingPrivacyPolicy
            )

            // The listener later reads listData back from this adapter through a cast, so the
            // adapter set here must stay a SettingAdapter.
            val adapter = SettingAdapter(this, data, title)
            it.setAdapter(adapter)
        }

        findViewById<ExpandableListView>(R.id.expandableList).run{
            // ChildListがタップされたときの処理を定義
            this.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->

                // 二重起動抑止
                if(!isClicked) {
                    // This is set before any branch runs, so a second tap that arrives before
                    // onResume is ignored even if the first launch is still under way.
                    isClicked = true

                    // 遷移処理
                    if(((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingPrivacyPolicy ){
                        // One of two page ids is chosen, depending on whether PropertyDirector
                        // reports the language as Japanese. The id is then appended to the query
                        // string of the help address.
                        var url = 0
                        if( PropertyDirector.getInstance(this@SettingActivity).isLangJapanese)
                            url = 1472
                        else
                            url = 1474

                        // WebActivity receives the full address as a string extra under the name
                        // of Config.IntentKey.WEB_URL.
                        val intent = Intent(this@SettingActivity,WebActivity::class.java)
                    intent.putExtra(
                        Config.IntentKey.WEB_URL.name, "https://help.memo-app.example/?page_id=" + url)
                    startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.plan_rowtitle ){
                        val intent = Intent(this@SettingActivity, PlanActivity::class.java)
                        // This is the only row started for a result; the request code lets
                        // onActivityResult recognise the return from PlanActivity.
                        startActivityForResult(intent, REQUESTCODE_PLAN)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.explainTitle ){
                        val intent = Intent(this@SettingActivity,UsageActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowContact ){
                        val intent = Intent(this@SettingActivity,InquiryActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowApps ){
                        // 遷移なし
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowSendFileWithMail ){
                        val intent = Intent(this@SettingActivity,ShareMailActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowGomibako ){
                        val intent = Intent(this@SettingActivity,GomibakoActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowHusenKind ){
                        val intent = Intent(this@SettingActivity,HusenListActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowBg ){
                        val intent = Intent(this@SettingActivity,BgSelectActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowCanvasMenu ){
                        val intent = Intent(this@SettingActivity,CanvasMenuListActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowDispDate ){
                        // 遷移なし
                        isClicked = false
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowDefaultHusenWidth ){
                        val intent = Intent(this@SettingActivity,HusenWidthActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowDefaultTextSize ){
                        val intent = Intent(this@SettingActivity,TextSizeSelectorActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowDefaultTextColor ){
                        val intent = Intent(this@SettingActivity,TextColorSelectorActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowMaxHusenHeight ){
                        val intent = Intent(this@SettingActivity,HusenHeightActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowBackup ){
                        val intent = Intent(this@SettingActivity,BackupActivity::class.java)
                        startActivity(intent)
                    } else if( ((findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter as SettingAdapter).listData[groupPosition][childPosition]).titleRes == R.string.settingRowPassword ){
                        val intent = Intent(this@SettingActivity,PasscodeSettingActivity::class.java)
                        startActivity(intent)
                    } else {
                        // Switch rows start nothing, so later taps must stay possible.
                        isClicked = false
                    }
                }
                // Returning true marks the tap as handled, both when a screen was started and when
                // the tap was ignored because isClicked was already set.
                return@setOnChildClickListener true
            }
        }

        // 全グループを展開
        for (i in 0..findViewById<ExpandableListView>(R.id.expandableList).expandableListAdapter.getGroupCount()-1) {
            // Indices run from 0 to groupCount − 1, so all seven sections open at start.
            findViewById<ExpandableListView>(R.id.expandableList).expandGroup(i)
        }

        // Consuming every header tap stops the default toggle, so the groups expanded above stay
        // open.
        findViewById<ExpandableListView>(R.id.expandableList).run{
            // グループのタップでは折りたたまない
            this.setOnGroupClickListener { parent, v, groupPosition, id ->
                return@setOnGroupClickListener true
            }
        }


    }

    /**
     * Only REQUESTCODE_PLAN is matched and its branch is empty, so results from PlanActivity leave
     * this screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode){
            REQUESTCODE_PLAN -> {}
        }
    }


    override fun onResume() {
        super.onResume()
        // Runs when the screen first appears and again when it comes back from any screen started
        // above, so row taps work again.
        isClicked = false
    }

    /**
     * The item may be null, in which case the when falls through to super. The up arrow finishes
     * this activity and returns to the previous screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
