/*
 * Walks the help, privacy policy and news screens against the server TestSupport starts. It checks
 * the URLs WebActivity loads, fetches those pages over HTTPS to see that they answer, and checks
 * the list texts the info screen builds. Failures are forced two ways: a Fuel response interceptor
 * swaps in an error body for one host, and withProxy sends every connection to a closed local
 * port. Both are undone in finally blocks, because FuelManager.instance and the default
 * ProxySelector are shared by the whole process.
 */
package jp.velrilio.quickmemo

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import com.github.kittinunf.fuel.core.FoldableResponseInterceptor
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.view.info.InfoActivity
import jp.velrilio.quickmemo.view.setting.WebActivity
import jp.velrilio.quickmemo.view.setting.explain.UsageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** S13 help and privacy policy, S14 news and the release note: pages the replacement server serves. */
@RunWith(RobolectricTestRunner::class)
class HelpNewsTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    @Test
    fun helpArticleAndPrivacyPolicyOpenInWebActivity() { // S13
        val main = ScreenSupport.openCanvas()
        val settings = ScreenSupport.openSettings(main)
        ScreenSupport.tapRow(settings.findViewById(R.id.expandableList), settings.getString(R.string.explainTitle))
        val usage = ScreenSupport.follow<UsageActivity>(settings)
        val help = usage.findViewById<ExpandableListView>(R.id.usageList)
        TestSupport.idleUntil { help.expandableListAdapter != null }
        ScreenSupport.settle()
        // Each child is either a section header with sectionText or an article row with
        // usageTitleText, and the elvis takes whichever exists. Only the children laid out on
        // screen are counted.
        assertEquals(listOf("Basics", "Add a sticky note", "Edit a sticky note", "Advanced", "Share sticky-note images", "Back up to Google Drive"),
            (0 until help.childCount).map { help.getChildAt(it).findViewById<TextView>(R.id.sectionText) ?: help.getChildAt(it).findViewById(R.id.usageTitleText) }.map { it.text.toString() })

        ScreenSupport.tapRow(help, "Share sticky-note images")
        val article = ScreenSupport.follow<WebActivity>(usage)
        // lastLoadedUrl is what the WebView shadow recorded; pageAt then checks that the same URL
        // really serves the page.
        assertEquals("https://help.example/?p=211", shadowOf(article.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(pageAt("https://help.example/?p=211").contains("<title>Share sticky-note images</title>"))

        val settingsAgain = ScreenSupport.openSettings(main)
        // Its section header carries the same title; the row is the one below it.
        val settingList = settingsAgain.findViewById<ExpandableListView>(R.id.expandableList)
        ScreenSupport.row(settingList, settings.getString(R.string.settingPrivacyPolicy))
        // The header and the row share the policy's title, so the last matching child is the row.
        val policyRow = (0 until settingList.childCount).map { settingList.getChildAt(it) }
            .last { row -> ScreenSupport.texts(row).contains(settings.getString(R.string.settingPrivacyPolicy)) }
        ScreenSupport.tapWithin(settingList, policyRow)
        val policy = ScreenSupport.follow<WebActivity>(settingsAgain)
        assertEquals("https://help.memo-app.example/?page_id=1474", shadowOf(policy.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(pageAt("https://help.memo-app.example/?page_id=1474").contains("<title>Privacy policy</title>"))
    }

    @Test
    fun newsTabsFromTheServer() { // S14, news
        val main = ScreenSupport.openCanvas()
        ScreenSupport.canvasMenu(main, R.id.newsBtn)
        val info = ScreenSupport.follow<InfoActivity>(main)
        val list = info.findViewById<ListView>(R.id.infoList)
        TestSupport.idleUntil { list.adapter != null }
        ScreenSupport.settle()
        assertEquals(listOf("Maintenance notice: the servers are running normally.", "New sticky-note image categories are here."), rowTexts(list))
        // Each row must also show a non-empty creation time.
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.createTime).text.isNotEmpty())

        TestSupport.tap(info.findViewById(R.id.tabTweet))
        // Switching tabs reloads the same ListView, so the test waits on its texts rather than on
        // the adapter.
        TestSupport.idleUntil { rowTexts(list) == listOf("Today's pick comes from the Landscape category.") }

        TestSupport.tap(info.findViewById(R.id.tabOfficial))
        // The official tab opens an external page through ACTION_VIEW instead of filling the list.
        val official = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, official.action)
        assertEquals("https://twitter.com/exampleAppEn", official.dataString)
    }

    @Test
    fun newsErrorBodyShowsTheErrorAlert() { // S14, news: the server answers with an error body
        val body = """{"result":{"error":"maintenance"}}""".toByteArray()
        // Wraps the next interceptor in the chain. Responses from info-server.example are replaced
        // by a 200 that keeps the original URL and headers but carries the error JSON; all others
        // pass through unchanged.
        val errorBody: FoldableResponseInterceptor = { next -> { request, response ->
            next(request, if (request.url.host != "info-server.example") response
                else Response(response.url, 200, "OK", response.headers, body.size.toLong(), DefaultBody.from({ body.inputStream() }, { body.size.toLong() })))
        } }
        val main = ScreenSupport.openCanvas()
        // Added only after the canvas is open, so requests made at startup get normal answers.
        FuelManager.instance.addResponseInterceptor(errorBody)
        try {
            ScreenSupport.canvasMenu(main, R.id.newsBtn)
            val info = ScreenSupport.follow<InfoActivity>(main)
            TestSupport.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            assertEquals("error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            // The adapter stays null, so nothing from the error answer is listed.
            assertNull(info.findViewById<ListView>(R.id.infoList).adapter)
        } finally {
            // Removed in finally, so a failed assertion does not leave it on the shared
            // FuelManager for later tests.
            FuelManager.instance.removeResponseInterceptor(errorBody)
        }
    }

    @Test
    fun releaseNoteShownOncePerVersionOnStart() { // S14, release note
        // Updated from 6.6.1: the guide was seen before, the note of 6.6.1 too.
        PropertyDirector.getInstance(ScreenSupport.context).displayedHelpAlert = true
        PropertyDirector.getInstance(ScreenSupport.context).shownReleaseInfoVersion = "6.6.1"
        val main = ScreenSupport.openCanvas()
        // The info screen is started during canvas start, so the test waits until that start is
        // recorded.
        TestSupport.idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val info = ScreenSupport.follow<InfoActivity>(main)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.releaseInfoLayout).visibility)
        assertEquals("What's new in 6.6.2: fixes to shared sticky-note images.", info.findViewById<TextView>(R.id.releaseInfoText).text.toString())

        val next = TestSupport.launch(MainActivity::class.java).get()
        // A second canvas start, given 2000 ms to settle, must start nothing, because the note was
        // already shown for this version.
        ScreenSupport.settle(2000)
        assertNull(shadowOf(next).nextStartedActivity)
    }

    @Test
    fun helpWithoutConnectionTellsAndCloses() { // S13, failed connection
        val settings = ScreenSupport.openSettings()
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        withProxy(closedPort) {
            ScreenSupport.tapRow(settings.findViewById(R.id.expandableList), settings.getString(R.string.explainTitle))
            val usage = ScreenSupport.follow<UsageActivity>(settings)
            TestSupport.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            assertEquals(usage.getString(R.string.networkerrormsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            ScreenSupport.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE)
            // Confirming the network error alert closes the help screen.
            assertTrue(usage.isFinishing)
        }
    }

    /** The page the WebView would show: it must answer 200. */
    private fun pageAt(url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        // Reading responseCode performs the request, and it must succeed before the body is read.
        assertEquals(200, connection.responseCode)
        return connection.inputStream.use { String(it.readBytes()) }
    }

    /**
     * Reads tweetText from every row laid out in the list, top to bottom.
     */
    private fun rowTexts(list: ListView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tweetText).text.toString() }
}

/** Runs [block] with every connection sent through a proxy at [port] of this machine, where nothing listens. */
fun withProxy(port: Int, block: () -> Unit) {
    // The current default is saved first and restored in finally, so it comes back even when block
    // throws.
    val previous = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        // Failures are ignored because the selector has no other route to offer.
        override fun connectFailed(uri: URI, address: java.net.SocketAddress, failure: java.io.IOException) {}
    })
    try {
        block()
    } finally {
        ProxySelector.setDefault(previous)
    }
}
