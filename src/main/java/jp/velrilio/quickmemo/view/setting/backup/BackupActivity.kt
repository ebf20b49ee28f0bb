/*
 * Drives a settings screen that backs up and restores data through the FFUtil singleton and keeps
 * the login, backup and restore buttons in step with the sign-in state. onStart assigns ffUtil, so
 * it must run before any click handler uses it. Sign-in returns through onActivityResult, which
 * enables every button and queries backup files so the last update time can be shown on the login
 * button. The login button's text doubles as state: the login label starts sign-in, and any other
 * text logs out. isClicked blocks repeated login clicks while a request is pending and is cleared
 * in the completion callbacks.
 */
package jp.velrilio.quickmemo.view.setting.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQL
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserHusenDAO
import jp.velrilio.quickmemo.util.BillingClientUtil
import jp.velrilio.quickmemo.util.CommonUtil
import jp.velrilio.quickmemo.util.DateUtil
import jp.velrilio.quickmemo.util.FFUtil

import kotlinx.android.synthetic.main.activity_backup.*

/**
 * バックアップ・リストアを扱うActivity
 * - ログイン状態によってボタンの有効・無効を切替
 * - バックアップファイルの最終更新日時を取得し、ログインボタンに表示
 */
class BackupActivity : AppCompatActivity() {
    // ログイン・ログアウト・バックアップ・リストアの実処理の多くの部分はFFUtilクラスで扱う
    /** Singleton */
    lateinit var ffUtil: FFUtil
    // 複数クリック防止
    /** 複数クリック防止フラグ */
    var isClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Buttons stay disabled until onStart or the sign-in result decides which of them may be
        // used.
        setAllEnabled(false)
        loginBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!isClicked) {
                    isClicked = true
                    setAllEnabled(false)
                    // Because this compares against the login label, a logout label with the last
                    // update time appended still counts as signed in and leads to logOut.
                    if (loginBtn.text == getString(R.string.backupLogin)) {
                        signIn()
                    } else {
                        logOut()
                    }
                }
            }
        })

        backupBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The first lambda runs when the backup starts and the second runs on completion
                // with a success flag. Only a successful backup refreshes the time shown.
                ffUtil.backup(this@BackupActivity, {
                    progressBar.visibility = View.VISIBLE
                    setAllEnabled(false)
                }, { result ->
                    // バックアップが完了したときの処理
                    progressBar.visibility = View.INVISIBLE
                    isClicked = false
                    setAllEnabled(true)
                    if (result) {
                        setLastUpdateTime()
                    }
                })
            }
        })

        restoreBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Unlike backup, restore sets isClicked in its start callback. Its completion
                // re-enables every button but does not refresh the time.
                ffUtil.restore(this@BackupActivity, {
                    // リストアをはじめたときの処理
                    isClicked = true
                    progressBar.visibility = View.VISIBLE
                    setAllEnabled(false)
                }, {
                    // リストアが完了したときの処理
                    isClicked = false
                    progressBar.visibility = View.INVISIBLE
                    setAllEnabled(true)
                })
            }
        })
    }

    /**
     * すべてのボタンの有効・無効を設定します
     *
     * @param enabled ボタンを有効にする場合はtrue、そうでなければfalse
     */
    fun setAllEnabled(enabled: Boolean) {
        setEnabled(loginBtn, enabled)
        setEnabled(backupBtn, enabled)
        setEnabled(restoreBtn, enabled)
    }

    /**
     * ボタンの有効・無効を設定します<br>
     * ボタンの透明度も変更し、無効の場合は半透明で表示します。
     *
     * @param button ボタン
     * @param enabled ボタンを有効にする場合はtrue、そうでなければfalse
     */
    fun setEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.alpha = 1.0f
        } else {
            // Disabled buttons are drawn at 30% opacity, so their state can be seen.
            button.alpha = 0.3f
        }
    }

    /** Activity起動処理 */
    override fun onStart() {
        super.onStart()
        // ffUtil is first assigned here, so the click listeners set up in onCreate depend on
        // onStart having already run.
        ffUtil = FFUtil.getInstance()
        // サインインのステータスからボタンの有効・無効を設定
        if (!ffUtil.restorePreviousSignInTarget(this, {
        })) {
            // When no earlier sign-in is restored, only login is enabled. When it returns true, no
            // button is enabled here.
            setEnabled(loginBtn, true)
        }
    }

    /**
     * ログインします
     *
     * @see FFUtil.signIn
     */
    fun signIn() {
        ffUtil.signIn(this, {
        })
    }

    /**
     * ログアウトします
     *
     * @see FFUtil.signOut
     */
    fun logOut() {
        // Whatever result is passed, the callback resets the screen to the logged-out layout:
        // login is enabled, and backup and restore are disabled.
        ffUtil.signOut { result ->
            loginBtn.text = getString(R.string.backupLogin)
            setEnabled(loginBtn, true)
            setEnabled(backupBtn, false)
            setEnabled(restoreBtn, false)
            isClicked = false
        }
    }

    /**
     * サインイン画面から戻ってきたときの処理<br>
     * サインインに成功した場合はすべてのボタンを有効にし、最終更新日時を表示します。
     * それ以外の場合はログインボタンの有効化のみ行います。
     *
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data 結果のIntent
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For any other request code, only super handles the result and no button changes.
        if (requestCode == ffUtil.REQUEST_CODE_SIGNIN) {
            // サインインの処理で起動した場合の返り値
            when (resultCode) {
                Activity.RESULT_OK -> {
                    if (data != null) {
                        // The outer result is the sign-in outcome. The result inside queryFiles
                        // shadows it and reports whether the file query succeeded.
                        ffUtil.handleSignInResult(this, data, { result ->
                            if (result) {
                                // すべてのボタンを有効にする
                                setAllEnabled(true)
                                isClicked = false
                                // バックアップファイルを問い合わせ、成功したら最終更新日時を表示する
                                ffUtil.queryFiles { result, queryFilesError ->
                                    if (result) {
                                        setLastUpdateTime()
                                    } else {
                                        // Signed in all the same, so the button logs out.
                                        loginBtn.text = getString(R.string.backupLogout)
                                    }
                                }
                            } else {
                                // ボタンの有効化のみ行う
                                setEnabled(loginBtn, true)
                                isClicked = false
                            }
                        })
                    } else {
                        // ボタンの有効化のみ行う
                        setEnabled(loginBtn, true)
                        isClicked = false
                    }

                }
                else -> {
                    // ボタンの有効化のみ行う
                    setEnabled(loginBtn, true)
                    isClicked = false
                }

            }
        }
    }

    /**
     * リストアを行ったときに、ノートの背景サイズからはみ出している付箋が存在する場合があるため、
     * それをチェックし、表示されるように次のページに再配置します。
     */
    fun adjustRestoredData() {
        // The method relies on rows of one note, and of one page within that note, being next to
        // each other in the query's order, because nid and the inner loops only compare
        // neighbouring rows.
        val sqLiteManager = SQLiteManager(this)
        val husenList = UserHusenDAO.createDAOs(sqLiteManager.select(SQL.SELECT_ALL_HUSEN_FOR_RESTORE))
        val propertyDirector = PropertyDirector.getInstance(this)
        var nid: Int = if (husenList.size > 0) {
            husenList.get(0).note_id
        } else {
            0
        }
        // ノートごとに追加したページ数
        var npg = 0
        var i = 0
        while (i < husenList.size) {
            if (nid != husenList.get(i).note_id) {
                nid = husenList.get(i).note_id
                npg = 0
            }
            val husenYPx = CommonUtil.dp2px(this, husenList.get(i).dpY)
            // A husen overflows when its top in px plus the husen height is greater than the
            // background height. For example, a top of 900 px and a height of 150 px against a
            // background of 1000 px overflows.
            if ((husenYPx + resources.getDimensionPixelSize(R.dimen.HUSEN_HEIGHT)) > propertyDirector.getBgHeight()) {
                // はみ出した付箋と同じページの付箋を次のページに移動する
                val noteId = husenList.get(i).note_id
                val pg = husenList.get(i).page
                // 移動先のY座標へのオフセット
                val newY = husenYPx * -1 + if (BillingClientUtil.getInstance(this).isSubscribed()) {
                    0
                } else {
                    // 広告部分の分をオフセットとして足す
                    resources.getDimensionPixelSize(R.dimen.AD_HEIGHT)
                }
                // Every husen from the overflowing one on moves, each keeping its distance below it,
                // and y is stored in dp.
                while (i < husenList.size && noteId == husenList.get(i).note_id && pg == husenList.get(i).page) {
                    val sno = husenList.get(i).serial
                    val pg = husenList.get(i).page
                    // The target page is the old page plus the pages already added for this note
                    // plus one. Page 0 with npg 0 goes to page 1, and a later overflow from page 1
                    // with npg 1 goes to page 3.
                    SQLiteManager(this).adjustHusensForRestore(pg + npg + 1, CommonUtil.px2dp(this, CommonUtil.dp2px(this, husenList.get(i).dpY) + newY), sno)
                    i++
                }
                npg++
                // 同じノートの以降のページをずらす
                var k = 0
                // The remaining rows of the same note are slid by npg, so after the first move
                // page 1 becomes page 2. Using k leaves i in place for the next check.
                while ((i + k) < husenList.size && noteId == husenList.get(i + k).note_id) {
                    val page = husenList.get(i + k).page + npg
                    val sno = husenList.get(i + k).serial
                    SQLiteManager(this).slidePagesForRestore(page, sno)
                    k++
                }
                // i already points at the first row after the moved page, which is still to be
                // checked.
                continue
            }
            i++
        }
    }

    /**
     * 最終更新日時を設定します
     *
     * @see DateUtil.epoc2timerString
     */
    fun setLastUpdateTime() {
        var modifiedDate: String = ""
        // When backupFileDate is 0, no date is appended and the button shows only the logout
        // label.
        if (ffUtil.backupFileDate != 0L) {
            modifiedDate = "\n" + getString(R.string.lastupdate) + ": (" + DateUtil.epoc2timerString(this, ffUtil.backupFileDate) + ")"
        }
        loginBtn.text = getString(R.string.backupLogout) + modifiedDate
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow closes the screen.
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
