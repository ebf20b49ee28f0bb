package jp.velrilio.quickmemo

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import jp.velrilio.quickmemo.view.setting.husenlist.HusenListActivity
import jp.velrilio.quickmemo.view.setting.husenlist.imageshare.HusenImageShareActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageShareTest {
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startServer()
    }

    @Test
    fun explore() {
        val uuid = ShareServer.register("nick" + UUID.randomUUID().toString().take(8))
        repeat(3) { ShareServer.upload(uuid, 4) }
        val list = TestSupport.launch(HusenListActivity::class.java).get()
        val listView = list.findViewById<RecyclerView>(R.id.husenListView)
        TestSupport.idleUntil { (listView.adapter?.itemCount ?: 0) > 0 }
        println("HusenList share rows: " + listView.adapter!!.itemCount)
        list.findViewById<Button>(R.id.createBtn).performClick()
        val intent = shadowOf(list).nextStartedActivity
        val share = Robolectric.buildActivity(HusenImageShareActivity::class.java, intent).setup().get()
        TestSupport.idle()
        share.findViewById<Button>(R.id.segmentShare).performClick()
        val shareList = share.findViewById<RecyclerView>(R.id.husenListView)
        TestSupport.idleUntil { (shareList.adapter?.itemCount ?: 0) > 0 }
        println("Share rows: " + shareList.adapter!!.itemCount)
    }
}

/** Calls the replacement server as another device would (seeding shared images, checking rules). */
object ShareServer {
    val authorization = "Basic " + Base64.getEncoder().encodeToString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".toByteArray())

    /** POSTs [body] to [url]; returns the status and the body text. */
    fun post(url: String, body: String, authorized: Boolean = true, contentType: String = "application/json"): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        if (authorized) connection.setRequestProperty("Authorization", authorization)
        connection.outputStream.use { it.write(body.toByteArray()) }
        val status = connection.responseCode
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        return status to (stream?.use { String(it.readBytes()) } ?: "")
    }

    /** A JSON-RPC call; the reply as sent (result/error are JSON texts). */
    fun rpc(method: String, params: JSONObject): JSONObject {
        val request = JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", 1)
        val (status, body) = post("https://api.example/quickmemo/ws/index.php", request.toString())
        assertEquals(200, status)
        return JSONObject(body)
    }

    fun result(method: String, params: JSONObject): JSONObject = JSONObject(rpc(method, params).getString("result"))

    fun register(nickname: String): String {
        val uuid = UUID.randomUUID().toString()
        result("registerUser", JSONObject().put("nickname", nickname).put("uuid", uuid))
        return uuid
    }

    fun jpeg(): String {
        val image = java.awt.image.BufferedImage(82, 80, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        return Base64.getEncoder().encodeToString(bytes)
    }

    /** Uploads one image; returns {id, path}. */
    fun upload(uuid: String, category: Int): JSONObject =
        result("uploadImage", JSONObject().put("name", "").put("base64Image", jpeg()).put("cateogryId", category).put("uuid", uuid))
}
