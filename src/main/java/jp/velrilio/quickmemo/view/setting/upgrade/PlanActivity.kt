/*
 * Runs the subscription plan screen. On open it disables the subscribe and restore buttons. If
 * BillingClientUtil already reports a subscription, it shows the current premium state. Otherwise
 * it checks that billing is available and asks for the latest receipt, and when no active
 * subscription is confirmed it calls _setPurchase to wire the purchase and restore buttons and
 * fetch the price. Every screen step reads the shared BillingClientUtil instance, and billing
 * callbacks push view changes through runOnUiThread. Four guide buttons open localized help pages
 * in WebActivity, guarded by one shared isClicked flag.
 */
package jp.velrilio.quickmemo.view.setting.upgrade

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.view.setting.WebActivity
import org.jetbrains.anko.alert

class PlanActivity : AppCompatActivity() {

    /**
     * Set by any guide button tap and cleared only in onResume, so further taps are ignored until
     * this activity resumes, for example after returning from WebActivity.
     */
    var isClicked = false
    /**
     * Article ID pairs, one pair per guide button; showUsagePage picks the member of a pair by app
     * language.
     */
    val subscribeGuide_ID_JP = 1700
    val subscribeGuide_ID_EN = 1878
    val copyNoteGuide_ID_JP = 1883  // ノートの複製　日本語ID
    val copyNoteGuide_ID_EN = 1903  // ノートの複製　英語ID
    val insertPageGuide_ID_JP = 1892  // メモを挿入　日本語ID
    val insertPageGuide_ID_EN = 1911  // メモを挿入　英語ID
    val infinitePageGuide_ID_JP = 1900  // ページ数無制限ブレンド　日本語ID
    val infinitePageGuide_ID_EN = 1919  // ページ数無制限ブレンド　英語ID

    /**
     * Uses the Japanese ID when PropertyDirector reports Japanese, otherwise the English one,
     * appends it as the page query value of the help URL, and passes the URL to WebActivity under
     * the WEB_URL key name. Example: an English setting with (1700, 1878) loads article 1878.
     */
    fun showUsagePage(articleID_JP: Int, articleID_EN: Int) {
        val intent = Intent(this, WebActivity::class.java)
        val id = if (PropertyDirector.getInstance(this).isLangJapanese) articleID_JP else articleID_EN
        intent.putExtra(Config.IntentKey.WEB_URL.name, "https://help.memo-app.example/?p=$id")
        startActivity(intent)
    }

    /**
     * Re-arms the guide buttons each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        isClicked = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // The action bar is only configured when one exists; the home-as-up arrow is handled in
        // onOptionsItemSelected.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        // Any language other than Japanese gets the English header artwork.
        if (!PropertyDirector.getInstance(this).isLangJapanese) {
            // 英語の場合はヘッダの画像を変える
            val headerImage = findViewById<ImageView>(R.id.headerImage)
            headerImage.setImageResource(R.mipmap.planheader_en)
        }

        // ボタン無効化
        enableBtn(false)

        // Branches on the cached subscription state. When it is not subscribed, enablePurhase
        // reports through its callback whether purchasing is possible right now.
        if (!BillingClientUtil.getInstance(this).isSubscribed()) {
            BillingClientUtil.getInstance(this).enablePurhase { enabled: Boolean ->
                if (enabled) {
                    // The progress bar is hidden whatever the receipt check returns. Only a
                    // successful check that then finds an active subscription shows the premium
                    // text; every other outcome falls through to _setPurchase.
                    BillingClientUtil.getInstance(this).checkLatestRecipt { success: Boolean, expires: Long, errMsg: String ->
                        this.runOnUiThread {
                            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                            progressBar.visibility = View.INVISIBLE
                        }
                        if (success) {
                            if (BillingClientUtil.getInstance(this).isSubscribed()) {
                                this.runOnUiThread {
                                    val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
                                    subscribeBtn.text = String.format(
                                        getString(R.string.plan_current_premium),
                                        getString(R.string.plan_premium_title),
                                        BillingClientUtil.getInstance(this).expiresString
                                    )
                                }
                            } else {
                                // The buttons stay disabled here; _setPurchase enables them only
                                // after the price query succeeds.
                                _setPurchase()
                            }
                        } else {
                            _setPurchase()
                        }
                    }
                } else {
                    // Billing is unavailable, so the subscribe button shows a maintenance message.
                    // Nothing on this path calls enableBtn(true), so both buttons remain disabled.
                    this.runOnUiThread {
                        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                        progressBar.visibility = View.INVISIBLE
                        val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
                        subscribeBtn.text = getString(R.string.upgrade_maintenance)
                    }
                }
            }
        } else {
            // サブスク済みはそのまま表示するのみ
            this.runOnUiThread {
                // Already subscribed: the button shows the premium title and expiry text and stays
                // disabled, and no purchase listeners are attached.
                val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
                subscribeBtn.text = String.format(
                    getString(R.string.plan_current_premium),
                    getString(R.string.plan_premium_title),
                    BillingClientUtil.getInstance(this).expiresString
                )
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.INVISIBLE
            }
        }

        // All four guide buttons share isClicked, so the first tap on any of them blocks the
        // others too.
        findViewById<Button>(R.id.explainSubscriptionBtn).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                showUsagePage(subscribeGuide_ID_JP, subscribeGuide_ID_EN)
            }
        }
        findViewById<Button>(R.id.detailPlanEditListBtn).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                showUsagePage(copyNoteGuide_ID_JP, copyNoteGuide_ID_EN)
            }
        }
        findViewById<Button>(R.id.detailPlanInsertBtn).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                showUsagePage(insertPageGuide_ID_JP, insertPageGuide_ID_EN)
            }
        }
        findViewById<Button>(R.id.detailPlanInfiniteBtn).setOnClickListener {
            if (!isClicked) {
                isClicked = true
                showUsagePage(infinitePageGuide_ID_JP, infinitePageGuide_ID_EN)
            }
        }

    }

    /**
     * Attaches the subscribe and restore listeners and then queries the store price. The buttons
     * become usable only when that query succeeds.
     */
    fun _setPurchase() {
        // サブスクボタンの処理を追加
        val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
        // Disables both buttons and shows progress before purchasing, so a second purchase cannot
        // start while one is pending.
        subscribeBtn.setOnClickListener {
            // ボタン無効化
            enableBtn(false)
            // プログレスを表示
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            // On success the button text switches to the premium expiry and both buttons stay
            // disabled. On failure both are re-enabled, and a dialog appears only when errMsg is
            // non-empty, so an empty message ends silently.
            BillingClientUtil.getInstance(this).purchase(this, "jp.velrilio.quickmemo.subscribe") {
                    success: Boolean, expires: Long, errMsg: String ->

                this.runOnUiThread {
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.INVISIBLE
                    if (success) {
                        val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
                        subscribeBtn.text = String.format(
                            getString(R.string.plan_current_premium),
                            getString(R.string.plan_premium_title),
                            BillingClientUtil.getInstance(this).expiresString
                        )
                    } else {
                        // 失敗・キャンセルの場合はもういちど有効化
                        enableBtn(true)
                        if (errMsg != "") {
                            alert(errMsg) {
                                isCancelable = false
                                positiveButton(android.R.string.ok) { }
                            }.show()
                        }
                    }
                }
            }
        }
        // 復元ボタンの処理を追加
        val restoreBtn = findViewById<Button>(R.id.restoreBtn)
        // Disables both buttons at once; only the failure branches below re-enable them.
        restoreBtn.setOnClickListener {
            enableBtn(false)
            BillingClientUtil.getInstance(this).restore { success, expires, errMsg ->
                if (success) {
                    // 復元できたのでアラートを表示
                    this.runOnUiThread {
                        // After a successful restore, the restore button is disabled and dimmed to
                        // 0.1, fainter than enableBtn's 0.3. The subscribe button stays disabled
                        // from the click.
                        val restoreBtn = findViewById<Button>(R.id.restoreBtn)
                        restoreBtn.isEnabled = false
                        restoreBtn.alpha = 0.1f

                        val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
                        subscribeBtn.text = String.format(
                            getString(R.string.plan_current_premium),
                            getString(R.string.plan_title_premium),
                            BillingClientUtil.getInstance(this).expiresString)

                        alert(getString(R.string.upgrade_restored_success)) {
                            isCancelable = false
                            positiveButton(android.R.string.ok) { }
                        }.show()
                    }
                } else {
                    // The failure cases are checked in order: a non-empty errMsg is shown as is;
                    // otherwise an expires value of -1 means nothing was found to restore; any
                    // other value is treated as an expired subscription.
                    if (errMsg != "") {
                        this.runOnUiThread {
                            alert(errMsg) {
                                isCancelable = false
                                positiveButton(android.R.string.ok) { }
                            }.show()
                        }
                    } else {
                        if (BillingClientUtil.getInstance(this).expires == -1L) {
                            this.runOnUiThread {
                                alert(getString(R.string.upgrade_restored_empty)) {
                                    isCancelable = false
                                    positiveButton(android.R.string.ok) { }
                                }.show()
                            }
                        } else {
                            this.runOnUiThread {
                                alert(String.format(
                                    getString(R.string.upgrade_restored_expired),
                                    BillingClientUtil.getInstance(this@PlanActivity).expiresString
                                )) {
                                    isCancelable = false
                                    // The message argument above is evaluated before this builder
                                    // block runs, so the dialog still shows the old expiry date,
                                    // even though expires is reset to 0 here.
                                    BillingClientUtil.getInstance(this@PlanActivity).expires = 0L
                                    positiveButton(android.R.string.ok) { }
                                }.show()
                            }
                        }
                    }
                    // Every failure branch ends by re-enabling both buttons so the user can retry.
                    this.runOnUiThread {
                        enableBtn(true)
                    }
                }
            }
        }

        // PlayストアからSku情報を取得
        BillingClientUtil.getInstance(this).querySkuDetails(listOf("jp.velrilio.quickmemo.subscribe")) { success, skuDetailsList ->
            if (success) {
                // Takes the price from the first returned SKU entry, fills both the button label
                // and the price text with it, and then makes the buttons usable.
                val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
                // ここはPlayストアのvalueで判断
                subscribeBtn.text = String.format(resources.getString(R.string.plan_premiumbtn), skuDetailsList!![0].price)

                val priceText = findViewById<TextView>(R.id.priceText)
                priceText.text = String.format(resources.getString(R.string.plan_premium_price), skuDetailsList[0].price)

                enableBtn(true)

            } else {
                // With no product information the buttons stay disabled and only a blocking alert
                // is shown.
                this.runOnUiThread {
                    alert(getString(R.string.upgrade_noproducts)) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) { }
                    }.show()
                }
            }
        }
    }

    /**
     * Both buttons get the same enabled flag, but only the restore button changes opacity, to 0.3
     * when disabled and 1.0 when enabled.
     */
    fun enableBtn(enabled: Boolean) {
        val restoreBtn = findViewById<Button>(R.id.restoreBtn)
        restoreBtn.isEnabled = enabled
        val subscribeBtn = findViewById<Button>(R.id.subscribeBtn)
        subscribeBtn.isEnabled = enabled
        if (!enabled) {
            restoreBtn.alpha = (0.3f)
        } else {
            restoreBtn.alpha = (1.0f)
        }
    }

    /**
     * The toolbar's up arrow closes the screen; all other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
