/*
 * Lets the user pick a nickname and registers it with a remote JSON endpoint together with the
 * device uuid. A button click checks the text, asks for confirmation, then locks the input, shows
 * the progress bar and calls registryNickname. The response decides the outcome: any failure shows
 * an alert whose OK button unlocks the field and button again, while success stores the nickname
 * in PropertyDirector and finishes with RESULT_OK. The enabled state of registerBtn and
 * nicknameText and the progressBar visibility are the shared state that every path must restore or
 * leave.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.RequestDTO
import jp.velrilio.quickmemo.util.CommonUtil
import kotlinx.android.synthetic.main.activity_image_share_nickname.*
import org.json.JSONObject
import org.jetbrains.anko.alert

class ImageShareNicknameActivity : AppCompatActivity() {

    /**
     * Sets up the toolbar and the button listener. Network work starts only from the OK button of
     * the confirmation dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_share_nickname)

        // Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        // ボタンリスナーの設定
        registerBtn.setOnClickListener {
            // 暴発を防ぐ為無効にする
            registerBtn.isEnabled = false

            // ニックネームの空文字判定
            if (nicknameText.text.toString().trim() == "") {
                // 空白なのでアラートを出して処理を中断する
                alert(R.string.nickNameAlertMsg) {
                    // The dialog cannot be dismissed by back or an outside tap, so its OK button
                    // is the only route that re-enables registerBtn.
                    isCancelable = false
                    positiveButton(android.R.string.ok) {
                        registerBtn.isEnabled = true
                    }
                }.show()
            } else {
                // 確認ダイアログの出力
                alert(String.format(this.getString(R.string.imageshareRegistNicknameMsg), nicknameText.text)) {
                    isCancelable = false
                    negativeButton(android.R.string.cancel) {
                        registerBtn.isEnabled = true
                    }
                    // registerBtn stays disabled here. Locking nicknameText keeps the text sent in
                    // the request and the text saved on success equal to the text just confirmed.
                    positiveButton(android.R.string.ok) {
                        // 入力部分を入力できなくする
                        nicknameText.isEnabled = false
                        // プログレスバーを表示
                        progressBar.visibility = View.VISIBLE
                        // キーボードを隠す
                        CommonUtil.hideKeyboard(nicknameText, this@ImageShareNicknameActivity)
                        // サーバにニックネームを登録する
                        registryNickname()
                    }
                }.show()
            }
        }
    }


    /**
     * ニックネームの登録
     */
    fun registryNickname() {
        // KotlinJsonAdapterFactory lets Moshi serialize the Kotlin RequestDTO by reflection. The
        // adapter is rebuilt on each call.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter = moshi.adapter(RequestDTO::class.java)

        // Header
        val headers: HashMap<String, String> = hashMapOf("Content-Type" to "application/json",
                "Authorization" to "Basic "+Config.BASIC_IDPASS)

        // params
        val params: HashMap<String, String> = hashMapOf("nickname" to nicknameText.text.toString(),
                                                        "uuid" to PropertyDirector.getInstance(this).uuid)
        // The body names the server method "registerUser" and carries the nickname and the uuid
        // read from PropertyDirector.
        val requestDto = RequestDTO(method = "registerUser", params = params)
        // Fuel runs the request off the main thread and calls back with a Result. The failure
        // paths wrap their UI changes in runOnUiThread.
        Fuel.post("https://api.example/quickmemo/ws/index.php").
                header(headers).
                body(jsonAdapter.toJson(requestDto)).
                responseString { request, response, result ->
                    when(result) {
                        is Result.Failure -> {
                            // Failure covers transport and HTTP errors. The progress bar is hidden
                            // at once, and the input is unlocked only after the user taps OK.
                            runOnUiThread {
                                progressBar.visibility = View.INVISIBLE
                                alert(R.string.imageshareRegisterNicknameError) {
                                    isCancelable = false
                                    positiveButton(android.R.string.ok) {
                                        nicknameText.isEnabled = true
                                        registerBtn.isEnabled = true
                                    }
                                }.show()
                            }
                        }
                        is com.github.kittinunf.result.Result.Success -> {
                            // component1 gives the response string. JSONObject throws if that
                            // string is not a JSON object.
                            val data = result.component1()
                            val resJSON = JSONObject(data)
                            // Any "error" key means refusal. getString returns a nested object's
                            // text, so the re-parse reads "message" whether "error" holds an
                            // object or an encoded JSON string.
                            if (resJSON.has("error")) {
                                val error = JSONObject(resJSON.getString("error")).getString("message")
                                // A taken nickname gets its own message. Any other refusal, such as
                                // "uuid already exists", gets the generic failure message.
                                if (error == "User already exists") {
                                    runOnUiThread {
                                        progressBar.visibility = View.INVISIBLE
                                        alert(R.string.imageshareRegisterNicknameError2) {
                                            isCancelable = false
                                            positiveButton(android.R.string.ok) {
                                                nicknameText.isEnabled = true
                                                registerBtn.isEnabled = true
                                            }
                                        }.show()
                                    }
                                } else {
                                    runOnUiThread {
                                        progressBar.visibility = View.INVISIBLE
                                        alert(R.string.imageshareRegisterNicknameError) {
                                            isCancelable = false
                                            positiveButton(android.R.string.ok) {
                                                nicknameText.isEnabled = true
                                                registerBtn.isEnabled = true
                                            }
                                        }.show()
                                    }
                                }

                            } else {
                                // ニックネーム登録成功　PropertyDirectorに保持する
                                PropertyDirector.getInstance(this).nickname = nicknameText.text.toString()
                                // The launching intent is returned unchanged. The caller only
                                // learns of success, and the nickname itself is already saved in
                                // PropertyDirector.
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    }
                }
    }

    /**
     * The toolbar's up arrow finishes without calling setResult, so the caller gets the default
     * RESULT_CANCELED. This happens even while a request is still running.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }


}
