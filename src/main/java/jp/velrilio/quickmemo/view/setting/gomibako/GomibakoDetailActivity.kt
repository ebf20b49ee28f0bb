/*
 * Shows one deleted husen passed in as a serialized GomibakoDAO and offers two ways out, both of
 * which finish with RESULT_OK. Deleting asks for confirmation and then calls physicalDeleteHusen.
 * Restoring calls recoverFromGomibako, refreshes push notifications if the husen has a timer, and
 * synchronously broadcasts the restored object to local receivers. The caller uses RESULT_OK to
 * re-query its list.
 */
package jp.velrilio.quickmemo.view.setting.gomibako

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.GomibakoDAO
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.DateUtil
import jp.velrilio.quickmemo.util.PushNotificationUtil
import org.jetbrains.anko.alert

class GomibakoDetailActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate from the "gomibakoDAO" extra before any button can be pressed. The cast
     * fails if the extra is missing, so the launching intent must supply it.
     */
    lateinit var gomibakoDAO: GomibakoDAO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gomibako_detail)
        // CustomActionBar
        //--------------------------------------------------------------------------------------------
        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        //--------------------------------------------------------------------------------------------

        gomibakoDAO = intent.getSerializableExtra("gomibakoDAO") as GomibakoDAO
        // update_time.time is the epoch value in milliseconds, which DateUtil.epoc2timerString
        // formats for display.
        findViewById<TextView>(R.id.deleteDateText).text = DateUtil.epoc2timerString(this, gomibakoDAO.update_time.time)
        findViewById<TextView>(R.id.husenText).text = gomibakoDAO.text

        // 削除ボタン
        findViewById<Button>(R.id.deleteBtn).setOnClickListener {
            alert(R.string.deleteHusenAlertMsg) {
                // Not cancelable, so the delete runs only through the positive button.
                isCancelable = false
                negativeButton(android.R.string.cancel) { }
                positiveButton(android.R.string.yes) {
                    // Deletes by serial, then sets RESULT_OK so GomibakoActivity reloads its list
                    // when this screen closes.
                    SQLiteManager(this@GomibakoDetailActivity).physicalDeleteHusen(gomibakoDAO.serial)
                    this@GomibakoDetailActivity.setResult(Activity.RESULT_OK)
                    finish()
                }
            }.show()
        }

        // 復元ボタン
        findViewById<Button>(R.id.recoverBtn).setOnClickListener {
            // DBからゴミ箱を復元
            SQLiteManager(this@GomibakoDetailActivity).recoverFromGomibako(gomibakoDAO.serial, gomibakoDAO.note_id, gomibakoDAO.category_id)

            // The timer check runs after the restore, and notifications are updated only when the
            // restored husen has a timer.
            if (SQLiteManager(this@GomibakoDetailActivity).hasTimerOfHusenAtSerial(gomibakoDAO.serial)){
                PushNotificationUtil(this@GomibakoDetailActivity).update()
            }

            val intent = Intent()
            // The action is the enum constant's name, so receivers must register for that exact
            // string.
            intent.action = Config.IntentKey.RECOVER_FROM_GOMIBAKO.name
            intent.putExtra("gomibakoDAO", gomibakoDAO)
            // sendBroadcastSync runs matching receivers before it returns, so they handle the
            // restored object before finish() closes this screen.
            LocalBroadcastManager.getInstance(this@GomibakoDetailActivity).sendBroadcastSync(intent)

            this@GomibakoDetailActivity.setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up closes without setting a result, so the list screen does not reload.
        if (item?.itemId == android.R.id.home){
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
