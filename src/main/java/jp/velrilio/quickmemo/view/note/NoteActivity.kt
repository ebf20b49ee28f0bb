/*
 * Shows the note lists under a bottom navigation bar with three tabs (notes, favorites and the
 * locked Key list) and swaps a new NoteFragment into listLayout whenever a tab is chosen. Picking
 * a note through onSelectedNote stores its id in PropertyDirector, hands the intent back as the
 * result and closes the screen. The Key tab is gated: with no passcode the user is offered to
 * register one, and while locked PasscodeActivity must succeed before onActivityResult calls
 * unlockPasscode. Otherwise the bar falls back to the Note tab. A CLOSE_NOTE local broadcast also
 * closes the screen, and displayingNoteActivity is true from onCreate until onDestroy.
 */
package jp.velrilio.quickmemo.view.note

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.view.setting.passcode.PasscodeActivity
import kotlinx.android.synthetic.main.activity_note.*
import org.jetbrains.anko.alert

class NoteActivity : AppCompatActivity(), NoteSelectListener {

    /**
     * Both request codes get the same handling in onActivityResult, so they only need to differ
     * from any other request code this activity uses.
     */
    val REQUESTCODE_REGISTER_PASSCODE = 100
    val REQUESTCODE_INPUT_PASSCODE = 200

    private val receiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Only CLOSE_NOTE is added to the filter in onCreate, so this check passes for every
            // broadcast the receiver gets here.
            if (intent.action == Config.IntentKey.CLOSE_NOTE.name){
                finish()
            }
        }
    }

    override fun onSelectedNote(noteID: Int, page: Int?) {
        // Reselecting the open note with no page closes the screen without setResult, so the
        // caller sees the default RESULT_CANCELED. For example, noteID 3 while noteId is already 3
        // changes nothing. The same note with page 5 still goes through the else branch and
        // returns last_page 5.
        if (page == null && PropertyDirector.getInstance(this).noteId == noteID){
            // 同じノートを選択した場合はなにもしない
        }else{
            PropertyDirector.getInstance(this).noteId = noteID
            if (page != null){
                // The extra goes on the activity's own launch intent, which is the result data, so
                // any extras it was started with are returned too.
                intent.putExtra("last_page", page)
            }
            setResult(RESULT_OK, intent)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The list fragments keep what newInstance gave them in fields, which a restore cannot
        // bring back, so none is restored: the selected tab below sets a new one.
        super.onCreate(null)
        setContentView(R.layout.activity_note)
        setSupportActionBar(toolbar)

        // A true noHomeButton extra hides the up button; without the extra it is shown.
        if (!intent.getBooleanExtra("noHomeButton", false)){
            // ホームボタンを表示する
            supportActionBar?.also {
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeButtonEnabled(true)
            }
        }

        // インテントアクション登録
        val filter = IntentFilter()
        filter.addAction(Config.IntentKey.CLOSE_NOTE.name)
        LocalBroadcastManager.getInstance(this.getApplicationContext())
            .registerReceiver(receiver, filter)

        PropertyDirector.getInstance(this).displayingNoteActivity = true

        // ナビゲーションスタイル設定
        _setNavigationStyle()

        // ナビゲーションの選択時のリスナ
        bottomNavigation.setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(it: MenuItem): Boolean {
                val context = this@NoteActivity

                // Each selection first clears forLockScreen, so it is true only after the Key list
                // is shown here or by unlockPasscode.
                PropertyDirector.getInstance(context).forLockScreen = false
                // リストにタブが選択された場合に、フラグメントを差し替え
                when(it.getItemId()){
                    R.id.tabNote -> {
                        // ノートリスト
                        setFragment(Config.NoteType.Note)
                        return true
                    }
                    R.id.tabFavorite -> {
                        // お気に入り
                        setFragment(Config.NoteType.Favorite)
                        return true
                    }
                    R.id.tabKey -> {
                        // 鍵
                        if (!PropertyDirector.getInstance(context).existPassword){
                            // The dialog cannot be dismissed, so the user must choose. Yes opens
                            // passcode registration, and No reselects the Note tab, which runs
                            // this listener again and loads the note list.
                            alert(R.string.alertNonPasscode) {
                                isCancelable = false
                                positiveButton(android.R.string.yes) {
                                    val intent = Intent(context, PasscodeActivity::class.java)
                                    intent.putExtra(Config.IntentKey.PASSCODE_TYPE.name, PasscodeActivity.PASSCODE_TYPE.new)
                                    startActivityForResult(intent, REQUESTCODE_REGISTER_PASSCODE)
                                }
                                negativeButton(android.R.string.no) {
                                    bottomNavigation.selectedItemId = R.id.tabNote
                                }
                            }.show()
                            // Returning true marks the Key tab as selected even though the
                            // previous list stays in place until a passcode result arrives.
                            return true
                        }
                        if (PropertyDirector.getInstance(context).isLocked){
                            // ロック中
                            val intent = Intent(context, PasscodeActivity::class.java)
                            intent.putExtra(Config.IntentKey.PASSCODE_TYPE.name, PasscodeActivity.PASSCODE_TYPE.set)
                            startActivityForResult(intent, REQUESTCODE_INPUT_PASSCODE)
                            return true
                        }
                        PropertyDirector.getInstance(context).forLockScreen = true
                        setFragment(Config.NoteType.Key)
                        return true
                    }
                    else -> {return false}
                }
            }
        })

        // 前回選択したタブを表示
        when(PropertyDirector.getInstance(this).noteListTabIndex){
            // Setting selectedItemId runs the listener registered above, which is what loads the
            // first list; any index other than 1 or 2, including 0, opens the Note tab.
            1 -> bottomNavigation.selectedItemId = R.id.tabFavorite // お気に入り
            2 -> bottomNavigation.selectedItemId = R.id.tabKey // 鍵
            else -> bottomNavigation.selectedItemId = R.id.tabNote // ノート
        }

    }

    override fun onDestroy(){
        // The receiver is unregistered from the same application-context manager it was registered
        // with in onCreate.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(receiver)
        super.onDestroy()
        PropertyDirector.getInstance(this).displayingNoteActivity = false
    }

    fun setFragment(type: Config.NoteType){
        val transaction = supportFragmentManager.beginTransaction()
        // Each call builds a new fragment with the navigation view and the tab type instead of
        // reusing one, and commit applies the change asynchronously.
        transaction.replace(R.id.listLayout, NoteFragment.newInstance(bottomNavigation, type))
        transaction.commit()
    }

    /**
     * ホームボタン押下時の制御
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            // The up button closes the screen without setResult, just as reselecting the current
            // note does.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUESTCODE_REGISTER_PASSCODE || requestCode == REQUESTCODE_INPUT_PASSCODE){
            // Only RESULT_OK unlocks, and any other code, such as a back press, moves the bar to
            // the Note tab, which runs the tab listener again.
            if (resultCode == RESULT_OK){
                // パスコード登録or入力成功
                unlockPasscode()
            }else{
                // 登録入力キャンセル

                // ノートリストに戻す
                bottomNavigation.selectedItemId = R.id.tabNote
            }
        }
    }

    /**
     * Sets forLockScreen like the Key tab path when already unlocked, so leaving the app closes
     * the Key list.
     */
    fun unlockPasscode(){
        // After this, Key selections skip the locked branch of the tab listener until isLocked is
        // set true again.
        PropertyDirector.getInstance(this).isLocked = false
        PropertyDirector.getInstance(this).forLockScreen = true
        setFragment(Config.NoteType.Key)
    }

    /**
     * ナビゲーション（メニューバー）のスタイルを設定
     */
    private fun _setNavigationStyle(){
        // The first matching state wins: checked items use TOGGLE_SELECTED_ON and all others use
        // BASE_COLOR, with the same list applied to labels and icons.
        val colorStateList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
            intArrayOf(
                this.getColor(R.color.TOGGLE_SELECTED_ON),
                this.getColor(R.color.BASE_COLOR))) // selected, non-selected-Color
        bottomNavigation.setItemTextColor(colorStateList)
        bottomNavigation.itemIconTintList = colorStateList
    }

}
