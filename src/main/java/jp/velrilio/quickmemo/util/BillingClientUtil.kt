/*
 * Wraps the Play Billing client for subscriptions and keeps the subscription expiry, in epoch
 * milliseconds, in the default SharedPreferences; isSubscribed() and the status methods read that
 * stored value. A purchase goes through querySkuDetails, which caches the first SKU, then
 * purchase(), which launches the flow and stores the caller's handler. The library then calls
 * onPurchasesUpdated, which sends the first purchase to _validateRecipt; that posts the receipt to
 * the backend, acknowledges the purchase if needed and passes the server's answer to
 * handleValidateReciptResult. restore and checkLatestRecipt reach the same validation through
 * _execValidateRecipt. Work that needs a connection either runs at once or is handed to
 * _initBillingClient as a Runnable that runs after setup succeeds.
 */
package jp.velrilio.quickmemo.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.text.SimpleDateFormat
import java.util.Date

import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector

class BillingClientUtil(context: Context): PurchasesUpdatedListener{

    /**
     * Preference key for the expiry; reads fall back to -1 when nothing has been stored.
     */
    private val SHARED_PREFERS_EXPIRES = "SHARED_PREFERS_EXPIRES"

    /**
     * Tells _initBillingClient whether a previous client exists to disconnect, since the lateinit
     * billingClient cannot be read before its first assignment.
     */
    private var _initialized = false
    /**
     * Written only by the connection listener; callers check it to choose between running their
     * work now and reconnecting first.
     */
    var isBillingClientConnected = false
    /**
     * Set by purchase() and read by onPurchasesUpdated, so a purchase update expects purchase() to
     * have run first.
     */
    private lateinit var _purchaseHandler: (Boolean,Long, String) -> Unit
    /**
     * Holds the first result of the last successful querySkuDetails; purchase() builds its flow
     * from it, so that query must succeed beforehand.
     */
    private lateinit var skuDetails : SkuDetails
    private lateinit var billingClient: BillingClient

    var _context = context
    var sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Writes use apply(), so the new value can be read back at once while the disk write finishes
     * in the background.
     */
    var expires: Long
        get() = sp.getLong(SHARED_PREFERS_EXPIRES, -1)
        set(time) {
            sp.edit().putLong(SHARED_PREFERS_EXPIRES, time).apply()
        }

    /**
     * Returns "-" while no expiry is stored; otherwise formats the timestamp as year/month/day
     * hour:minute in the device's default time zone.
     */
    val expiresString: String get(){
        if (this.expires == -1L){
            return "-"
        }else{
            val date = Date(this.expires)
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
            return sdf.format(date)
        }
    }

    /**
     * The comparison includes the boundary, so expires equal to the current millisecond still
     * counts. The default -1 is always in the past, so an empty store reads as not subscribed.
     */
    fun isSubscribed(): Boolean {
        if(System.currentTimeMillis() <= this.expires){
            return true
        }else{
            return false
        }
    }

    /**
     * Starts connecting as soon as the object exists, so billingClient is assigned before any
     * public method runs.
     */
    init {
        _initBillingClient()
    }

    /**
     * Ends any previous connection, then builds a new client with this object as its purchase
     * listener. asyncThread runs only when setup reports OK and is not run otherwise.
     */
    private fun _initBillingClient(asyncThread: Runnable? = null) {
        if (this._initialized){
            billingClient.endConnection()
        }

        billingClient = BillingClient.newBuilder(_context)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        // Set before the connection result arrives, so the next call ends this client even if its
        // setup never completed.
        this._initialized = true

        // Start the setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    isBillingClientConnected = true
                    if (asyncThread != null) {
                        // Runs on the listener's callback thread, not on the thread that asked for
                        // the connection.
                        asyncThread.run()
                    }
                }else{
                    isBillingClientConnected = false
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(">>>>>","disconnect")
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                isBillingClientConnected = false
            }
        })
    }

    /**
     * Reports false in only one case: the backend answered with enable false, the public IP lookup
     * succeeded, and that IP differs from the backend's ip field. A failed request or a failed
     * lookup both give true.
     */
    fun enablePurhase(handler: (Boolean) -> Unit) {
        "https://app-backend.example/enablepurchase-android.txt".httpPost().responseJson { request, response, result ->
            when (result) {
                is Result.Success -> {
                    val obj = result.get().obj()
                    obj.apply {
                        val resultObj = getJSONObject("result")
                        val e2 = resultObj.getBoolean("enable")
                        val enableIP = resultObj.getString("ip")

                        if (e2){
                            handler(true)
                        }else{
                            _getGlobalIP() {

                                if (it == "") {
                                    // 通信失敗
                                    handler(true)
                                } else if (it == enableIP) {
                                    // 許可IPなのでよし
                                    handler(true)
                                } else {
                                    // 許可IP以外からの購入なのでエラーにしたい
                                    handler(false)
                                }
                            }
                        }
                    }
                }
                is Result.Failure -> {
                    // 通信失敗したのでまぁよしとする
                    handler(true)
                }
            }
        }
    }

    /**
     * Returns the response body as the device's public IP, or an empty string on any failure;
     * enablePurhase treats that empty string as allowed.
     */
    fun _getGlobalIP(handler: (String) -> Unit){
        "https://api.ipify.org/".httpGet().response { request, response, result ->
            when (result) {
                is Result.Success -> {
                    handler(String(response.data))
                }
                is Result.Failure -> {
                    // 通信失敗
                    handler("")
                }
            }
        }
    }

    /**
     * The constant's name is sent as the backend's type parameter, so renaming a constant changes
     * the value the server receives.
     */
    enum class PurchaseType {
        purchase,
        restore,
        updateRecipt,
    }

    /**
     * Revalidates whatever subscription the store reports as owned, whatever the stored expiry
     * says.
     */
    fun restore(handler: (Boolean,Long, String) -> Unit){
        _execValidateRecipt(BillingClientUtil.PurchaseType.restore, handler)
    }

    /**
     * There are three outcomes. A future expiry returns true with the stored value and no network
     * call. A past positive expiry triggers revalidation as updateRecipt. Otherwise, with -1 or 0
     * stored, it returns true with -1.
     */
    fun checkLatestRecipt(handler: (Boolean,Long, String) -> Unit){
        if (isSubscribed()) {
            handler(true,this.expires,"")
        } else {
            if (this.expires > 0L) {
                // 有効期限は切れてるけど、一回購読したらしい
                _execValidateRecipt(BillingClientUtil.PurchaseType.updateRecipt, handler)
            }else {
                // 購読したことないよ
                handler(true, -1, "")
            }
        }
    }

    /**
     * Queries subscription SKUs only. A non-OK response and an empty list both report false with
     * null. When disconnected, it reconnects and runs the query after setup succeeds.
     */
    fun querySkuDetails(skus: List<String>, listener: (Boolean, List<SkuDetails>?) -> Unit) {
        val querySkuDetailThread = Runnable {
            // SKU情報取得処理
            val params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.SUBS)
                    .setSkusList(skus).build()

            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                // Process the result.
                if (billingResult.responseCode !=  BillingClient.BillingResponseCode.OK) {
                    listener(false, null)
                }else if (skuDetailsList.size == 0){
                    listener(false, null)
                }else{
                    // Only the first entry is cached, and purchase() buys that entry.
                    skuDetails = skuDetailsList[0]
                    listener(true, skuDetailsList)
                }
            }
        }

        if(isBillingClientConnected) {
            querySkuDetailThread.run()
        }else{
            _initBillingClient(querySkuDetailThread)
        }
    }

    /**
     * A non-OK code, including a user cancel, gives false with -1. On OK, only the first purchase
     * in the list is validated, as type purchase, with the handler stored by purchase().
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode !=  BillingClient.BillingResponseCode.OK) {
            _purchaseHandler(false,-1, "")
        }else{
            val sku = purchases!![0].sku
            val signature = purchases[0].signature
            val originalJson = purchases[0].originalJson
            val purchaseToken = purchases[0].purchaseToken

            val t = BillingClientUtil.PurchaseType.purchase
            _validateRecipt(sku, signature, originalJson, purchaseToken, t, _purchaseHandler)
        }
    }

    /**
     * The handler is stored before anything else because a successful flow reports back later
     * through onPurchasesUpdated, not here. When disconnected, it fails at once without
     * reconnecting.
     */
    fun purchase(activity: Activity, sku: String, handler: (Boolean, Long, String) -> Unit) {
        _purchaseHandler = handler
        if (isBillingClientConnected) {
            val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
            billingClient.launchBillingFlow(activity, flowParams)
        }else{
            handler(false, -1, "")
        }
    }

    /**
     * queryPurchases returns its result directly, and only the first owned subscription is
     * validated. If no purchase is found, the handler gets false with -1.
     */
    private fun _execValidateRecipt(type: BillingClientUtil.PurchaseType, handler: (Boolean, Long, String) -> Unit) {
        val runnable = Runnable {
            val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (result.purchasesList != null && result.purchasesList!!.size > 0) {
                var sku = result.purchasesList!![0].sku
                var signature = result.purchasesList!![0].signature
                var originalJson = result.purchasesList!![0].originalJson
                var purchaseToken = result.purchasesList!![0].purchaseToken
                _validateRecipt(sku, signature, originalJson, purchaseToken, type, handler)
            } else {
                // 領収書がないのでNG
                handler(false, -1, "")
            }
        }

        if(isBillingClientConnected) {
            runnable.run()
        }else{
            _initBillingClient(runnable)
        }
    }

    /**
     * Sends the receipt JSON Base64-encoded; Base64.DEFAULT inserts line breaks into the output.
     * The server's JSON is read only after the purchase has been acknowledged, or if it already
     * was.
     */
    fun _validateRecipt(sku: String, signature:String, receipt: String, purchaseToken: String, type: BillingClientUtil.PurchaseType, handler: (Boolean, Long, String) -> Unit){

        // Always sent as the env parameter.
        var bill_env = "real"

        val uuid = PropertyDirector.getInstance(_context).uuid


        val params = listOf<Pair<String, String>>(
                "receipt" to Base64.encodeToString(receipt.toByteArray(),Base64.DEFAULT),
                "token" to purchaseToken,
                "product_id" to sku,
                "uuid" to uuid,
                "type" to type.name,
                "platform" to "android",
                "signature" to signature,
                "env" to bill_env
        )


        val urlString = "https://app-backend.example/index-android.php"
        urlString.httpPost(params).responseJson { request, response, result ->
            when (result) {
                is Result.Success -> {

                    // Queries the owned purchases again rather than reusing purchaseToken, so the
                    // purchase acknowledged here is the first owned subscription.
                    val purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    if (purchaseResult.purchasesList != null && purchaseResult.purchasesList!!.size > 0) {
                        val purchase = purchaseResult.purchasesList!![0]
                        // The purchase is acknowledged once the backend has answered with any
                        // parsed JSON; its success flag is not read before this point.
                        if (!purchase.isAcknowledged) {

                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .setDeveloperPayload(purchase.developerPayload)
                                    .build()
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                // 承認処理の結果を処理する。
                                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                                    // Uses the outer result captured by this callback, so the
                                    // server's answer is parsed only after the acknowledgement
                                    // succeeds.
                                    val obj = result.get().obj()

                                    obj.apply {
                                        val resultObj = getJSONObject("result")
                                        val success = resultObj.getBoolean("success")
                                        // Epoch milliseconds, compared directly against
                                        // System.currentTimeMillis() in isSubscribed().
                                        val expires = resultObj.getLong("expires")
                                        val receipt = resultObj.getString("receipt")

                                        // error_en is optional in the response; when it is absent,
                                        // the handler gets an empty string.
                                        var error_en = ""
                                        if (resultObj.has("error_en")) {
                                            error_en = resultObj.getString("error_en")
                                        }

                                        handleValidateReciptResult(success, expires, receipt, error_en, handler)
                                    }
                                } else {
                                    // A failed acknowledgement reports false, and the server's
                                    // expiry is not stored.
                                    handler(false, -1, "")
                                }
                            }
                        } else {
                            // 承認済みなので承認なしでOK
                            val obj = result.get().obj()

                            obj.apply {
                                val resultObj = getJSONObject("result")
                                val success = resultObj.getBoolean("success")
                                val expires = resultObj.getLong("expires")
                                val receipt = resultObj.getString("receipt")

                                var error_en = ""
                                if (resultObj.has("error_en")) {
                                    error_en = resultObj.getString("error_en")
                                }

                                handleValidateReciptResult(success, expires, receipt, error_en, handler)
                            }
                        }
                    } else {
                        // The backend answered, but no owned purchase was found, so its response
                        // is ignored.
                        handler(false,-1, "")
                    }

                }
                is Result.Failure -> {
                    // On a network or HTTP failure, the stored expiry is left unchanged.
                    handler(false, -1, "")
                }
            }
        }
    }

    /**
     * Stores the server's expiry first, even if it is earlier than the stored one, then decides by
     * isSubscribed(). With a future expiry, the handler gets (true, expires, "") and the
     * subscribed broadcast follows. An expired but successful check gives (false, expires, ""). A
     * failed check gives (false, expires, error_en).
     */
    fun handleValidateReciptResult(success: Boolean, expires: Long, recipt: String, error_en: String, handler: (Boolean, Long, String) -> Unit) {

        this.expires = expires

        if (isSubscribed()) {
            handler(true, expires, "")
            val intent = Intent()
            intent.action = Config.IntentKey.ACTION_SUBSCRIBED.name
            // sendBroadcastSync delivers to registered local receivers on this thread before
            // returning, after the handler has already run.
            LocalBroadcastManager.getInstance(_context).sendBroadcastSync(intent)
        } else if (success) {
            handler(false, expires, "")
        } else {
            handler(false, expires, error_en)
        }
    }

    /**
     * Creates the instance from the first context passed in; later calls return that same instance
     * and ignore their context argument.
     */
    companion object {
        private var _instance: BillingClientUtil? = null
        fun getInstance(context: Context): BillingClientUtil {
            if (_instance == null) {
                _instance = BillingClientUtil(context)
            }
            return _instance!!
        }
    }
}
