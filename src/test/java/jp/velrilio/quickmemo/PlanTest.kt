/*
 * Exercises the subscription screen, reached through the canvas settings, with BillingStandIn as
 * the store and ReplacementServer as the back end that verifies receipts. A purchase is staged in
 * BillingStandIn with a signing key before the button is tapped. Billing and verification finish
 * asynchronously, so each test waits until a button label, an alert or the ad banner's height
 * changes. Expiry is read from BillingClientUtil, where a purchase lasts one calendar month from
 * its purchase time. setUp and tearDown both clear the server's purchase switch, so one test's
 * maintenance setting cannot carry into the next.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingStandIn
import com.google.android.gms.ads.AdView
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.view.canvas.ContextMenuView
import jp.velrilio.quickmemo.view.setting.upgrade.PlanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import replacementserver.ReplacementServer
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit

/** B1, B2: the plan screen with the billing stand-in, the subscription it grants and the ad banner. */
@RunWith(RobolectricTestRunner::class)
class PlanTest {
    private val product = "jp.velrilio.quickmemo.subscribe"
    private val context get() = ScreenSupport.context

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // Canvases of earlier tests would still receive ACTION_SUBSCRIBED.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        TestSupport.startServer()
        ReplacementServer.clearEnablePurchase()
    }

    @After
    fun tearDown() = ReplacementServer.clearEnablePurchase()

    /** Canvas menu -> settings -> the plan row, as the user goes there. */
    private fun openPlan(main: MainActivity): PlanActivity {
        val settings = ScreenSupport.openSettings(main)
        ScreenSupport.tapRow(settings.findViewById<ExpandableListView>(R.id.expandableList), context.getString(R.string.plan_rowtitle))
        return ScreenSupport.follow(settings)
    }

    private fun subscribeButton(plan: PlanActivity) = plan.findViewById<Button>(R.id.subscribeBtn)

    /** Waits until the plan screen has settled on a label other than its layout's placeholder. */
    private fun awaitLabel(plan: PlanActivity, done: (String) -> Boolean): String {
        // The label is read again after the wait, so the caller gets the very text the predicate
        // accepted.
        TestSupport.idleUntil { done(subscribeButton(plan).text.toString()) }
        return subscribeButton(plan).text.toString()
    }

    /**
     * By default the purchase is signed with ReplacementServer's Play key, which the back end
     * accepts; passing any other key stages a purchase it refuses.
     */
    private fun stage(token: String, purchaseTime: Long, key: PrivateKey = ReplacementServer.playSigningKey()) =
        BillingStandIn.stagePurchase(context, product, token, purchaseTime, key)

    /**
     * Adds one calendar month in UTC, and java.time clamps the day: a purchase on 31 January
     * expires on the last day of February.
     */
    private fun monthAfter(time: Long) = Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC).plusMonths(1).toInstant().toEpochMilli()

    /**
     * Built from the expiresString that BillingClientUtil holds, so it matches whatever expiry is
     * set at the moment it is called.
     */
    private fun premiumLabel(title: Int) = context.getString(R.string.plan_current_premium,
        context.getString(title), BillingClientUtil.getInstance(context).expiresString)

    /**
     * Returns null both when no dialog has been shown and when the latest one has no message.
     */
    private fun latestAlertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()
        ?.let { org.robolectric.Shadows.shadowOf(it).message?.toString() }

    private fun adView(main: MainActivity) = main.findViewById<AdView>(R.id.adView)

    @Test
    fun unpaidPlanShowsPriceAndCancelledSubscribeLeavesItUnpaid() {
        val plan = openPlan(CanvasJobSupport.launchCanvas())

        val label = awaitLabel(plan) { it.contains("¥") }
        assertEquals(context.getString(R.string.plan_premiumbtn, "¥200"), label)
        assertEquals(context.getString(R.string.plan_premium_price, "¥200"), plan.findViewById<TextView>(R.id.priceText).text.toString())
        assertTrue(subscribeButton(plan).isEnabled)

        // Nothing is held by the store account, so the purchase screen reports a cancel.
        TestSupport.tap(subscribeButton(plan))
        // The button turning enabled again marks the end of the cancelled flow, after which the
        // label, expiry and alert state are compared.
        TestSupport.idleUntil { subscribeButton(plan).isEnabled }
        assertEquals(label, subscribeButton(plan).text.toString())
        assertNull("a cancel shows no alert", ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(BillingClientUtil.getInstance(context).isSubscribed())
        assertEquals(-1L, BillingClientUtil.getInstance(context).expires)
    }

    @Test
    fun purchaseSubscribesHidesTheAdAndUnlocksInsertPage() {
        // A husen is stored before the canvas opens, giving the insert-page action something to
        // move.
        val serial = CanvasJobSupport.storeHusen("on page 1", 10, 20)
        val main = CanvasJobSupport.launchCanvas()
        val plan = openPlan(main)
        awaitLabel(plan) { it.contains("¥") }
        val purchaseTime = System.currentTimeMillis()
        stage("token-purchase", purchaseTime)

        TestSupport.tap(subscribeButton(plan))
        val label = awaitLabel(plan) { it.startsWith(context.getString(R.string.plan_premium_title)) }

        // The expiry comes out exactly one calendar month after the staged purchase time.
        assertEquals(monthAfter(purchaseTime), BillingClientUtil.getInstance(context).expires)
        assertEquals(premiumLabel(R.string.plan_premium_title), label)
        assertTrue(BillingClientUtil.getInstance(context).isSubscribed())
        // ACTION_SUBSCRIBED reached the canvas, which collapsed the banner.
        assertEquals(0, adView(main).layoutParams.height)

        plan.finish()
        val decor = main.window.decorView
        // The long press lands mid-width and 60% of the way down the window, so it hits the canvas
        // and opens its context menu.
        CanvasJobSupport.longPressWindow(main, decor.width / 2f, decor.height * 0.6f)
        val menu = CanvasJobSupport.overlay(main).filterIsInstance<ContextMenuView>().single()
        val buttons = menu.findViewById<LinearLayout>(R.id.contextMenuButtonLayout)
        assertEquals("photo, centre, align, insert page, delete page", 5, buttons.childCount)
        // Index 3 is the fourth button, which the count message above names as insert page.
        TestSupport.tap(buttons.getChildAt(3))
        assertEquals("the husen moved on to the page after the inserted one", 1L, CanvasJobSupport.husenRow(serial)["page"])
    }

    @Test
    fun restoreFindsNothingThenRestoresTheStoreAccountsPurchase() {
        val plan = openPlan(CanvasJobSupport.launchCanvas())
        awaitLabel(plan) { it.contains("¥") }
        val restore = plan.findViewById<Button>(R.id.restoreBtn)

        TestSupport.tap(restore)
        TestSupport.idleUntil { latestAlertMessage() != null }
        assertEquals(context.getString(R.string.upgrade_restored_empty), latestAlertMessage())
        assertTrue(restore.isEnabled)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The same account on a new install: the store still holds last week's purchase.
        val purchaseTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        stage("token-restore", purchaseTime)
        TestSupport.tap(restore)
        TestSupport.idleUntil { latestAlertMessage() == context.getString(R.string.upgrade_restored_success) }
        assertEquals(monthAfter(purchaseTime), BillingClientUtil.getInstance(context).expires)
        // After a restore the label uses plan_title_premium, not the plan_premium_title used after
        // a purchase, and the restore button is disabled.
        assertEquals(premiumLabel(R.string.plan_title_premium), subscribeButton(plan).text.toString())
        assertFalse(restore.isEnabled)
    }

    @Test
    fun resumeRefreshesAnExpiredReceipt() {
        // Last month's subscription ran out yesterday.
        BillingClientUtil.getInstance(context).expires = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        val controller = TestSupport.launch(MainActivity::class.java)
        val main = controller.get()
        // Waiting for the banner to get a height shows the canvas treated the lapsed expiry as
        // unsubscribed.
        TestSupport.idleUntil { adView(main).layoutParams.height > 0 }
        assertFalse("nothing renewed yet", BillingClientUtil.getInstance(context).isSubscribed())

        // The store renewed it an hour ago; the next resume asks the back end again.
        val renewed = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)
        stage("token-renewed", renewed)
        // Pausing and then resuming is what makes the canvas check the receipt again.
        controller.pause().resume()
        TestSupport.idleUntil { adView(main).layoutParams.height == 0 }
        assertEquals(monthAfter(renewed), BillingClientUtil.getInstance(context).expires)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun unpaidCanvasShowsTheAdBanner() {
        val main = CanvasJobSupport.launchCanvas()
        ScreenSupport.settle()
        val ad = adView(main)

        assertTrue(ad.isShown)
        // The banner is 50dp high, converted to pixels by CommonUtil.dp2px.
        assertEquals(CommonUtil.dp2px(main, 50), ad.height)
        val bitmap = Bitmap.createBitmap(ad.width, ad.height, Bitmap.Config.ARGB_8888)
        ad.draw(Canvas(bitmap))
        // NATIVE graphics mode lets draw write real pixels, so the corner pixel can be compared
        // against a fixed colour.
        assertEquals("the loaded banner is drawn", Color.rgb(0x75, 0x75, 0x75), bitmap.getPixel(2, 2))
    }

    // Rules the jobs rest on.

    @Test
    fun anExpiryStillAheadCountsAsSubscribed() {
        // With the expiry a minute ahead, the canvas counts as subscribed without any store call,
        // so the banner stays at height 0.
        BillingClientUtil.getInstance(context).expires = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)
        val main = CanvasJobSupport.launchCanvas()
        ScreenSupport.settle()
        assertEquals(0, adView(main).height)

        val plan = openPlan(main)
        assertEquals(premiumLabel(R.string.plan_premium_title), subscribeButton(plan).text.toString())
        assertFalse("nothing to buy", subscribeButton(plan).isEnabled)
    }

    @Test
    fun maintenanceSwitchClosesPurchasesExceptFromTheAllowedAddress() {
        val main = CanvasJobSupport.launchCanvas()
        // Purchases are switched off for every address except the one given.
        ReplacementServer.setEnablePurchase(false, "198.51.100.7")
        val closed = openPlan(main)
        // While closed, the label becomes the maintenance text, and both the subscribe and restore
        // buttons are disabled.
        assertEquals(context.getString(R.string.upgrade_maintenance), awaitLabel(closed) { it == context.getString(R.string.upgrade_maintenance) })
        assertFalse(subscribeButton(closed).isEnabled)
        assertFalse(closed.findViewById<Button>(R.id.restoreBtn).isEnabled)
        closed.finish()

        // This device's own address (as api.ipify.org sees it) may still buy.
        ReplacementServer.setEnablePurchase(false, "127.0.0.1")
        // When the device's own address is the allowed one, the price returns and buying is
        // possible again.
        val open = openPlan(main)
        awaitLabel(open) { it.contains("¥") }
        assertTrue(subscribeButton(open).isEnabled)
    }

    @Test
    fun backEndRefusalShowsItsEnglishError() {
        val plan = openPlan(CanvasJobSupport.launchCanvas())
        awaitLabel(plan) { it.contains("¥") }
        // A purchase not signed by the Play key, which the back end refuses.
        val forger = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        stage("token-forged", System.currentTimeMillis(), forger.private)

        TestSupport.tap(subscribeButton(plan))
        TestSupport.idleUntil { latestAlertMessage() != null }
        // The back end's English message is shown word for word, the account stays unsubscribed,
        // and the button is enabled again for another try.
        assertEquals("The purchase could not be verified.", latestAlertMessage())
        assertFalse(BillingClientUtil.getInstance(context).isSubscribed())
        assertTrue(subscribeButton(plan).isEnabled)
    }
}
