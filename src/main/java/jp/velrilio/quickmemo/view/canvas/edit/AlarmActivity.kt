/*
 * Lets the user set an alarm's date, time, repeat type and sound, then hands the result back to
 * the screen that launched it. The alarm time arrives in the launching intent as epoch seconds. It
 * is held in timerDate as milliseconds while the date dialog (through onDateSet) and the time
 * dialog change it, and it is written back to that same intent in seconds when saving. The repeat
 * choice goes through AlarmRepeatTypeActivity with request code 100 and comes back in
 * onActivityResult. isClicked guards the repeat, save and off buttons against double taps and is
 * cleared again in onResume.
 */
package jp.velrilio.quickmemo.view.canvas.edit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Calendar
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.common.DatePickerDialogFragment
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.DateUtil

class AlarmActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    //タイマー時刻
    var timerDate: Calendar = Calendar.getInstance() //タイマー日時
    /**
     * Stays 0 unless the intent carries a positive alarm time. Values above
     * DAY_OF_THE_WEEK.rawValue get the chosen weekdays shown in parentheses after the repeat
     * label.
     */
    var repeatType = 0 //繰り返しタイプ

    //連打対応フラグ
    var isClicked = false

    //呼び出し元のシリアル値
    var serial = -1
    /**
     * Stays "" unless the intent carries a positive alarm time, and is returned unchanged on save.
     */
    var soundName = "" //サウンド名

    init {
        timerDate = Calendar.getInstance()
    }

    /**
     * 作成処理
     * @param savedInstanceState 状態保持オブジェクト
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)

        //シリアル値（シリアル名）を取得
        serial = intent.getIntExtra(Config.IntentKey.SERIAL.name, -1)

        //時間設定あり
        if (intent.getLongExtra(Config.IntentKey.ALARM_TIME.name, -1) > 0) {
            //取得したタイマーセット
            timerDate.timeInMillis = DateUtil.epocTimeSec2EpocTimeMill(intent.getLongExtra(Config.IntentKey.ALARM_TIME.name, -1))
            // Repeat type and sound are read only when ALARM_TIME is positive. With the default
            // -1, timerDate keeps the current time and the defaults 0 and "" stand, so the form
            // opens at now.
            repeatType = intent.getIntExtra(Config.IntentKey.REPEAT_TYPE.name, 0)
            soundName = intent.getStringExtra(Config.IntentKey.ALARM_NAME.name)
        }

        //タイトルセット
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.alarm_title)

        //ツールバーをアクションバーとして設定
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        //日セット
        findViewById<Button>(R.id.alarmDateBtn).text =  DateUtil.epoc2YYYYMMDDString(this, timerDate.timeInMillis)
        // This activity is set as the fragment's delegate, so the picked date arrives in
        // onDateSet. setDate seeds the picker with the current timerDate.
        findViewById<Button>(R.id.alarmDateBtn).setOnClickListener {
            val fragment = DatePickerDialogFragment()
            fragment.delegate = this
            fragment.setDate(timerDate.timeInMillis)
            fragment.show(supportFragmentManager,"")
        }

        //時間セット
        findViewById<Button>(R.id.alarmTimeBtn).text =  DateUtil.epoc2HHmmString(this, timerDate.timeInMillis)
        // The dialog opens at timerDate's hour and minute, and it uses 24-hour view only when
        // isLangJapanese is true.
        findViewById<Button>(R.id.alarmTimeBtn).setOnClickListener {

            // TimerPicker表示
            TimePickerDialog(
                this,
                TimePickerDialog.OnTimeSetListener(
                    fun(picker: TimePicker?, hourOfDay: Int, minute: Int) {
                        // Only hour and minute are replaced. The date and any seconds or
                        // milliseconds already in timerDate stay as they were.
                        timerDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        timerDate.set(Calendar.MINUTE, minute);

                        findViewById<Button>(R.id.alarmTimeBtn).text = DateUtil.epoc2HHmmString(this, timerDate.timeInMillis)
                    }
                ),
                timerDate.get(Calendar.HOUR_OF_DAY),
                timerDate.get(Calendar.MINUTE),
                PropertyDirector.getInstance(this).isLangJapanese
            ).show();

        }

        //繰り返し設定セット
        if (repeatType > Config.REPEAT_TYPE.DAY_OF_THE_WEEK.rawValue) {
            // For week-based repeat types the button reads like "label (chosen weekdays)".
            val str = DateUtil.chosenWeeksString(this, repeatType, true)
            findViewById<Button>(R.id.alarmRepeatBtn).text = DateUtil.repeatString(this, repeatType) + " (" + str + ")"

        } else {
            findViewById<Button>(R.id.alarmRepeatBtn).text = DateUtil.repeatString(this, repeatType)
        }
        findViewById<Button>(R.id.alarmRepeatBtn).setOnClickListener {
            // The flag set here is cleared only in onResume, which runs again when this screen
            // comes back from AlarmRepeatTypeActivity.
            if (!isClicked) {
                //ボタン押下済みに
                isClicked = true

                val intent = Intent(
                    this,
                    AlarmRepeatTypeActivity::class.java
                )

                //インテントにデータを追加
                intent.putExtra(Config.IntentKey.REPEAT_TYPE.name, repeatType)

                //遷移先の画面を起動
                startActivityForResult(intent, 100)
            }
        }

        //アラーム保存
        findViewById<Button>(R.id.alarmSetBtn).setOnClickListener {
            //連打対策
            if (!isClicked) {
                //ボタン押下済みに
                isClicked = true

                //親画面へデータ返却
                val intent = getIntent()
                //保存
                intent.putExtra(Config.IntentKey.ALARM_TIME.name, timerDate.timeInMillis / 1000) //ミリ秒からエポック秒に
                // The ALARM_TIME value above is timerDate divided by 1000, so 1,700,000,123,456 ms
                // becomes 1,700,000,123 s. All extras go onto the launching intent itself, so
                // extras the caller sent, such as SERIAL, are returned along with them.
                intent.putExtra(Config.IntentKey.REPEAT_TYPE.name, repeatType)
                intent.putExtra(Config.IntentKey.ALARM_NAME.name, soundName)//サウンド名

                //返却
                setResult(Activity.RESULT_OK, intent)
                //このActivityは終了
                finish()
            }
        }

        //アラームオフ
        findViewById<Button>(R.id.alarmOffBtn).setOnClickListener {
            if (!isClicked) {
                //ボタン押下済みに
                isClicked = true

                //親画面へデータ返却
                val intent = getIntent()
                //保存
                intent.putExtra(
                    Config.IntentKey.ALARM_TIME.name,
                    -1L
                )
                // Turning the alarm off returns ALARM_TIME -1, repeat 0 and an empty sound.
                // Because -1 is not positive, reopening this screen with these extras starts it at
                // the current time with defaults.
                intent.putExtra(Config.IntentKey.REPEAT_TYPE.name, 0)
                intent.putExtra(Config.IntentKey.ALARM_NAME.name, "")        //サウンド名

                //返却
                setResult(Activity.RESULT_OK, intent)
                //このActivityは終了
                finish()
            }
        }

    }


    /**
     * アラームのディスプレイ名を取得
     */
    fun getAlarmDispName(soundName: String) : String {
        // An empty name maps to R.string.Standard. Any other name is looked up as a string
        // resource of that name in this package.
        val id:Int
        if (soundName.equals("")) {
            id = R.string.Standard
        } else {
            // getIdentifier returns 0 when no string resource has this name.
            id = resources.getIdentifier(soundName, "string", packageName)
        }

        return getString(id)
    }

    /**
     * 画面に戻ってきた時
     */
    override  fun onResume() {
        super.onResume()

        // Clearing the flag here lets the guarded buttons respond again after the child screen
        // closes or the app returns to the foreground.
        isClicked = false;
    }


    /**
     * Date変更時
     *
     * @param view 年, 月, 日が設定されたDatePicker
     * @param year 変更された年
     * @param month 変更された月
     * @param dayOfMonth 変更された日
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // month is zero-based, as Calendar expects. Only the date fields change, so the hour and
        // minute chosen earlier are kept.
        timerDate.set(Calendar.YEAR, year);
        timerDate.set(Calendar.MONTH, month);
        timerDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        //日セット
        findViewById<Button>(R.id.alarmDateBtn).text =  DateUtil.epoc2YYYYMMDDString(this, timerDate.timeInMillis)
    }

    /**
     * 子画面から帰ってきた時
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request code 100 is handled. A cancelled child leaves repeatType
        // and the button text unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {
                    if (data != null) {

                        // If the extra is missing, repeatType becomes -1.
                        repeatType = data.getIntExtra(Config.IntentKey.REPEAT_TYPE.name, -1)
                        if (repeatType > Config.REPEAT_TYPE.DAY_OF_THE_WEEK.rawValue) {
                            val str = DateUtil.chosenWeeksString(this, repeatType, true)
                            findViewById<Button>(R.id.alarmRepeatBtn).text = DateUtil.repeatString(this, repeatType) + " (" + str + ")"

                        } else {
                            findViewById<Button>(R.id.alarmRepeatBtn).text = DateUtil.repeatString(this, repeatType)
                        }
                    } else {
                        // An OK result that arrives with no data intent throws here.
                        throw NullPointerException()
                    }

                }
            }
        }
    }
}
