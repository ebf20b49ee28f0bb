/*
 * Opens one web page in a WebView under the app's toolbar, and the toolbar's up arrow closes the
 * screen.
 */
package jp.velrilio.quickmemo.view.setting

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config

import kotlinx.android.synthetic.main.activity_web.*

/**
 * Shows the page whose address the caller puts under Config.IntentKey.WEB_URL (help articles and
 * the privacy policy). Links opened from the page stay in this WebView.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        webView.webViewClient = WebViewClient()
        // The address is read from the launching intent each time onCreate runs; getStringExtra
        // returns null when the caller left the extra out.
        webView.loadUrl(intent.getStringExtra(Config.IntentKey.WEB_URL.name))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            // finish returns to whichever screen started this one, without building a parent
            // stack.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
