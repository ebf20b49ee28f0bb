/*
 * Lets the user set, change or delete the app passcode. Whether one exists is read from
 * PropertyDirector.existPassword each time it is needed. The set button opens PasscodeActivity as
 * new or change, and the delete button, after confirmation, clears the passcode, resets the note
 * list tab index and deletes lock data. updateButtonSetting relabels and enables the buttons from
 * the same flag and runs on every resume and after a deletion.
 */
package jp.velrilio.quickmemo.view.setting.passcode

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import kotlinx.android.synthetic.main.activity_passcode_setting.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.okButton

class PasscodeSettingActivity : AppCompatActivity() {

    // アクティビティの起動から戻された時のコールバック時の起動コード
    val REQUESTCODE_NEW_PASSCODE: Int = 100
    val REQUESTCODE_CHANGE_PASSCODE: Int = 200


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode_setting)


        // ツールバー設定
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // The passcode type is chosen at tap time, so it reflects any change made since the screen
        // opened.
        setPasscodeBtn.setOnClickListener {
            // パスコード設定画面へ
            val intent = Intent(this, PasscodeActivity::class.java)

            // パスコードの有無によって設定の種別を変える
            if (!PropertyDirector.getInstance(this).existPassword) {
                // PASSCODEを設定したことがない時
                intent.putExtra(Config.IntentKey.PASSCODE_TYPE.name, PasscodeActivity.PASSCODE_TYPE.`new`)

            } else {
                // PASSCODEをすでに設定している
                intent.putExtra(Config.IntentKey.PASSCODE_TYPE.name, PasscodeActivity.PASSCODE_TYPE.change)

            }
            startActivity(intent)

        }

        deletePasscodeBtn.setOnClickListener {

            // Not cancelable, so the dialog closes only through cancel, which does nothing, or OK,
            // which runs the deletions.
            alert(R.string.settingRowDestroyAlert) {
                isCancelable = false
                cancelButton {  }
                okButton {
                    SQLiteManager(this@PasscodeSettingActivity).setPasscode("")             // pwを削除
                    PropertyDirector.getInstance(this@PasscodeSettingActivity).noteListTabIndex = 0  // リストタブインデックスを0にする
                    SQLiteManager(this@PasscodeSettingActivity).deleteLockData()            // 全てのLOCKデータを削除

                    alert(R.string.settingRowDestroiedMessage) {
                        isCancelable = false
                        okButton {  }
                    }.show()

                    // show() does not block, so this runs at once while the message is still up,
                    // and disables the delete button if existPassword now reads false.
                    updateButtonSetting()
                }
            }.show()
        }
    }


    override fun onResume() {
        super.onResume()
        // Refreshes after returning from PasscodeActivity, where a passcode may have been set.
        updateButtonSetting()
    }


    fun updateButtonSetting() {
        if (PropertyDirector.getInstance(this).existPassword) {
            setPasscodeBtn.text = getString(R.string.settingRowChangePassword)

            deletePasscodeBtn.run {
                isEnabled = true
                alpha = 1f
            }

        } else {
            setPasscodeBtn.text = getString(R.string.settingRowSetPassword)

            // With no passcode the delete button is disabled and dimmed to 30% opacity.
            deletePasscodeBtn.run {
                isEnabled = false
                alpha = 0.3f
            }

        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean  {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }



}
