/*
 * Uploads one locally stored background image to a remote service under a category the user picks.
 * onCreate reads the background name from the launching intent, previews it, and wires two
 * buttons. One opens HusenImageCategoryFragment, whose onListFragmentInteraction callback stores
 * the chosen category ID. The other disables both buttons, re-encodes the image file as Base64
 * JPEG and posts it as JSON. A reply without an "error" key is saved to SQLite and ends the
 * activity with RESULT_OK; an error reply or failed request shows a dialog whose OK re-enables the
 * buttons.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ByteArrayOutputStream
import java.io.File
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.view.canvas.HusenBgData
import kotlinx.android.synthetic.main.activity_image_share_upload.*
import org.json.JSONObject
import org.jetbrains.anko.alert

class ImageShareUploadActivity : AppCompatActivity(),
    HusenImageCategoryFragment.OnListFragmentInteractionListener {
    /**
     * Kept so the selection callback can dismiss the same dialog it opened; cleared to null
     * afterwards.
     */
    var categoryDialog: HusenImageCategoryFragment? = null
    /**
     * -1 means no category has been chosen yet, and the upload button refuses to send while it
     * stays -1.
     */
    var selectedCategoryID = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_share_upload)
        setSupportActionBar(toolbar)

        // アクションバーにホームメニュー追加
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // 送出画像
        var bgName = intent.getStringExtra("bgName")
        husen.setContextMode(true)
        // The preview uses the same "user", 0, bgName values that are later used to locate the
        // file to upload.
        husen.update(HusenBgData("user", 0, bgName))

        // カテゴリ選択ボタン
        selectCategoryBtn.setOnClickListener {
            // カテゴリ選択画面へ
            categoryDialog = HusenImageCategoryFragment(false)
            // Registers this activity so a selection in the fragment arrives at
            // onListFragmentInteraction.
            categoryDialog?.setListener(this)
            categoryDialog?.show(supportFragmentManager, "")
        }

        // アップロードボタン
        uploadBtn.setOnClickListener {
            // Both buttons are disabled first so a second tap cannot start a parallel upload or
            // change the category mid-request; every path that does not finish the activity
            // re-enables them.
            uploadBtn.isEnabled = false
            selectCategoryBtn.isEnabled = false
            if(selectedCategoryID == -1){
                alert(R.string.imageShareSelectCategory) {
                    // Non-cancelable, so OK is the only way out and is what restores the buttons.
                    isCancelable = false
                    positiveButton(android.R.string.ok) {
                        // ボタン有効化
                        uploadBtn.isEnabled = true
                        selectCategoryBtn.isEnabled = true
                    }
                }.show()
            }else {
                progressBar.visibility = View.VISIBLE
                // 送出データBase64化
                var file =
                    File(filesDir.path + "/image/canvas/husen/img/" + HusenBgData("user", 0, bgName).getBgFileName())
                // The file lives under filesDir in image/canvas/husen/img with the name from
                // getBgFileName; use closes the stream after decoding.
                val bitmap = file.inputStream().use { BitmapFactory.decodeStream(it) }
                val baos = ByteArrayOutputStream()
                // The bitmap is always re-encoded as JPEG at quality 80, whatever format it was
                // stored in.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                // NO_WRAP keeps the Base64 text free of line breaks so it can sit inside a single
                // JSON string.
                var base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

                // Moshiアダプタ
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                // Turns the RequestDTO, which carries the method name and params map, into the
                // JSON request body.
                val adapter = moshi.adapter(RequestDTO::class.java)

                // ヘッダ
                var reqHeader: HashMap<String, String> = hashMapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Basic " + Config.BASIC_IDPASS
                )

                // Keys are sent exactly as written here, and name is always an empty string.
                var paramMap = hashMapOf(
                    "name" to "",
                    "base64Image" to base64,
                    "cateogryId" to selectedCategoryID,
                    "uuid" to PropertyDirector.getInstance(this).uuid
                )

                val reqDto =
                    RequestDTO(method = "uploadImage", params = paramMap)
                // The callback touches views only inside runOnUiThread.
                Fuel.post(
                    "https://upload-service.example/ws/index.php"
                ).header(reqHeader).body(
                    adapter.toJson(reqDto)
                ).responseString { request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            // Success only means a response body arrived; the body is then checked
                            // for an "error" key to tell success from a server-side failure.
                            var response = JSONObject(result.component1())
                            if (!response.has("error")) {
                                // アップロード結果を取得する
                                var resultJSON = JSONObject(response.getString("result"))
                                // "result" holds a JSON string that is parsed a second time to
                                // read id and path.
                                var id = resultJSON.getString("id")
                                var path = resultJSON.getString("path")
                                // img_idをアップデートする
                                var sqliteManager = SQLiteManager(this)
                                // parseInt throws if the returned id is not a decimal integer.
                                var uploadedId = Integer.parseInt(id)
                                // Records in SQLite that the image named bgName is uploaded, along
                                // with the server id and path.
                                sqliteManager.updateUserImageHusen(
                                    true,
                                    uploadedId,
                                    path,
                                    bgName
                                )
                                runOnUiThread {
                                    Toast.makeText(
                                        this,
                                        R.string.imageshareUplaoded,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                // Returns the launching intent with RESULT_OK so the caller can
                                // tell the upload succeeded.
                                setResult(RESULT_OK, intent)
                                finish()
                            } else {
                                // アップロードエラー
                                runOnUiThread {
                                    // Hides the spinner before showing the dialog, leaving the
                                    // screen ready for another attempt.
                                    progressBar.visibility = View.INVISIBLE
                                    // ダイアログ表示
                                    alert(R.string.imageshareUplaodError) {
                                        isCancelable = false
                                        positiveButton(android.R.string.ok) {
                                            // ボタン有効化
                                            uploadBtn.isEnabled = true
                                            selectCategoryBtn.isEnabled = true
                                        }
                                    }.show()
                                }
                            }
                        }
                        is Result.Failure -> {
                            // A failed request gets the same recovery as an error reply: hide the
                            // spinner, show a dialog, re-enable the buttons on OK.
                            runOnUiThread {
                                progressBar.visibility = View.INVISIBLE
                                // ダイアログ表示
                                alert(R.string.imageshareUplaodError) {
                                    isCancelable = false
                                    positiveButton(android.R.string.ok) {
                                        uploadBtn.isEnabled = true
                                        selectCategoryBtn.isEnabled = true
                                    }
                                }.show()
                            }
                        }
                    }
                }
            }
        }
    }

    // アクションバー戻るボタン
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // The up button simply finishes without setting a result.
                finish(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // フラグメントのcallback
    override fun onListFragmentInteraction(categoryId: Int) {
        // ダイアログを閉じる
        categoryDialog?.dismiss()
        // Dropping the reference lets the next tap build a fresh dialog.
        categoryDialog = null
        // セットしたデータを保存する
        selectedCategoryID = categoryId
        // Shows the chosen category's name on the button, so the user can see the current choice
        // before uploading.
        selectCategoryBtn.text = PropertyDirector.getInstance(this).categoryNameFromCategoryId(categoryId)
    }
}
