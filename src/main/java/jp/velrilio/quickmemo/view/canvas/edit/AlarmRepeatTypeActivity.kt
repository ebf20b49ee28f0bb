/*
 * Offers repeat-type choices for an alarm and returns the chosen Config.REPEAT_TYPE rawValue under
 * the REPEAT_TYPE extra. The none, daily, weekly and monthly buttons each write their value onto
 * the launching intent and finish at once. The day-of-the-week button instead opens
 * AlarmRepeatWeekActivity with request code 0 and passes on the caller's current repeat type.
 * onActivityResult then forwards whatever that screen returns to this screen's own caller.
 * isClicked guards only that button and is cleared in onResume.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config

/**
 * アラームの繰り返しタイプ選択
 */
class AlarmRepeatTypeActivity : AppCompatActivity() {

    //連打対応フラグ
    var isClicked = false

    /**
     * 作成処理
     * @param savedInstanceState 状態保持オブジェクト
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The four direct buttons below reuse getIntent(), so any extras the caller sent travel
        // back with the new REPEAT_TYPE value.
        setContentView(R.layout.activity_alarm_repeat_type)

        //ツールバーをアクションバーとして設定
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // ボタンがクリックされた時に呼び出されるリスナを登録
        findViewById<Button>(R.id.alarmRepeatTypeNon).setOnClickListener {

            //親画面へデータ返却
            val intent = getIntent()
            //保存
            intent.putExtra(
                Config.IntentKey.REPEAT_TYPE.name,
                Config.REPEAT_TYPE.NON.rawValue
            )

            //返却
            setResult(Activity.RESULT_OK, intent)
            //このActivityは終了
            finish()

        }
        // ボタンがクリックされた時に呼び出されるリスナを登録
            findViewById<Button>(R.id.alarmRepeatTypeDaily).setOnClickListener() {

            //親画面へデータ返却
            val intent = getIntent()
            //保存
            intent.putExtra(
                Config.IntentKey.REPEAT_TYPE.name,
                Config.REPEAT_TYPE.DAILY.rawValue
            )

            //返却
            setResult(Activity.RESULT_OK, intent)
            //このActivityは終了
            finish()
        }
        // ボタンがクリックされた時に呼び出されるリスナを登録
        findViewById<Button>(R.id.alarmRepeatTypeWeekly).setOnClickListener() {

            //親画面へデータ返却
            val intent = getIntent()
            //保存
            intent.putExtra(
                Config.IntentKey.REPEAT_TYPE.name,
                Config.REPEAT_TYPE.WEEKLY.rawValue
            )

            //返却
            setResult(Activity.RESULT_OK, intent)
            //このActivityは終了
            finish()
        }
        // ボタンがクリックされた時に呼び出されるリスナを登録

        findViewById<Button>(R.id.alarmRepeatTypeMonthly).setOnClickListener() {

            //親画面へデータ返却
            val intent = getIntent()
            //保存
            intent.putExtra(
                Config.IntentKey.REPEAT_TYPE.name,
                Config.REPEAT_TYPE.MONTHLY.rawValue
            )

            //返却
            setResult(Activity.RESULT_OK, intent)
            //このActivityは終了
            finish()
        }

        // ボタンがクリックされた時に呼び出されるリスナを登録
            findViewById<Button>(R.id.alarmRepeatTypeDayOfTheWeek).setOnClickListener() {
                // Only this button checks isClicked. The other four finish the activity directly,
                // so a second tap on them does no more than set the same result again.
                if (!isClicked) {
                    //ボタン押下済みに
                    isClicked = true

                    // The caller's repeat type is forwarded unchanged, or 0 if the caller sent
                    // none.
                    val intent = Intent(
                        this,
                        AlarmRepeatWeekActivity::class.java
                    )

                    //インテントにデータを追加
                    intent.putExtra(
                        Config.IntentKey.REPEAT_TYPE.name,
                        getIntent().getIntExtra(Config.IntentKey.REPEAT_TYPE.name, 0)
                    )

                    //遷移先の画面を起動
                    startActivityForResult(intent, 0)
                }
            }


    }

    /**
     * 画面に戻ってきた時
     */
    override  fun onResume() {
        super.onResume()

        // Clearing the flag re-enables the day-of-the-week button when the week screen is
        // cancelled and this screen returns.
        isClicked = false;
    }


    /**
     * 子画面から帰ってきた時
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled week screen leaves this screen open with nothing returned yet, so the user
        // can choose again.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The week screen's REPEAT_TYPE is passed straight through, defaulting to 0 if it
                // sent none. AlarmActivity reads it under its own request code 100, and this
                // activity finishes only after forwarding it.
                0 -> {
                    //親画面へデータ返却
                    val intent = getIntent()
                    //保存
                    intent.putExtra(
                        Config.IntentKey.REPEAT_TYPE.name,
                        data?.getIntExtra(
                            Config.IntentKey.REPEAT_TYPE.name,
                            0
                        )
                    )

                    //返却
                    setResult(Activity.RESULT_OK, intent)
                    //このActivityは終了
                    finish()
                }
            }
        }
    }

}
