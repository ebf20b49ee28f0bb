/*
 * Runs a four-digit passcode keypad that either registers a new passcode, replaces the stored one
 * after checking it, or unlocks by matching the stored one. The launching intent's PASSCODE_TYPE
 * picks the first STATUS. Each digit tap fills the next of four slots through onClick, and the
 * fourth tap calls checkPasscode. That method acts on currentStatus, then advances it and calls
 * resetAll, shows a non-cancelable alert, or finishes. The digits and the first-entry code stay in
 * fields across taps, so a confirming step compares against the value kept from the step before.
 * Passcodes are read and written through SQLiteManager, and lock flags through PropertyDirector.
 */
package jp.velrilio.quickmemo.view.setting.passcode

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.util.CommonUtil
import kotlinx.android.synthetic.main.activity_passcode.*
import org.jetbrains.anko.alert

/**
 * パスコードの設定画面を表します。
 */
class PasscodeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Picks the starting STATUS in onCreate: new begins at new_input, change at change_certify,
     * set at set_input.
     */
    enum class PASSCODE_TYPE {
        new, change, set
    }

    /**
     * States of the entry flow. checkPasscode moves new_input to new_retry, and change_certify to
     * change_input to change_retry. new_retry, change_retry and set_input end the screen on a
     * match and stay put on a mismatch.
     */
    enum class STATUS {
        new_input, new_retry, change_certify, change_input, change_retry, set_input
    }

    lateinit var currentStatus: STATUS
    /**
     * Slot the next digit goes to, 0 to 3. It becomes -1 after the fourth digit, which makes both
     * onClick and the delete handler ignore taps until resetAll sets it back to 0.
     */
    var passcodeIndex = 0
    /**
     * Digits of the current attempt. Each is -1 only until its slot is first filled, and none is
     * cleared on delete or reset, since each is overwritten before the next check reads it.
     */
    var inputPasscode0 = -1
    var inputPasscode1 = -1
    var inputPasscode2 = -1
    var inputPasscode3 = -1

    /**
     * Code kept from the first entry (new_input or change_input) for the confirming step to
     * compare against.
     */
    var inputPasscode: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }


        // The intent must carry this extra; a missing one makes the non-null cast fail before any
        // status is set.
        val type = intent.getSerializableExtra(Config.IntentKey.PASSCODE_TYPE.name) as PASSCODE_TYPE
        when (type) {
            PASSCODE_TYPE.new -> {
                currentStatus = STATUS.new_input
                guideText.text = getString(R.string.settingSetPasswordMessage)
            }
            PASSCODE_TYPE.change -> {
                currentStatus = STATUS.change_certify
                guideText.text = getString(R.string.settingSetOldPasswordMessage)
            }
            PASSCODE_TYPE.set -> {
                currentStatus = STATUS.set_input
                guideText.text = getString(R.string.settingSetPasswordMessage)
            }
        }


        pass0Btn.setOnClickListener(this)
        pass1Btn.setOnClickListener(this)
        pass2Btn.setOnClickListener(this)
        pass3Btn.setOnClickListener(this)
        pass4Btn.setOnClickListener(this)
        pass5Btn.setOnClickListener(this)
        pass6Btn.setOnClickListener(this)
        pass7Btn.setOnClickListener(this)
        pass8Btn.setOnClickListener(this)
        pass9Btn.setOnClickListener(this)
        // Deleting clears the digit before passcodeIndex and moves the highlight back one slot; at
        // index 0 or -1 no branch clears anything, so nothing changes.
        passDeleteBtn.setOnClickListener {
            CommonUtil.tapVibrate(this)
            if (passcodeIndex == 0) {
                // 何もしない

            } else if (passcodeIndex == 1) {

                // 1文字目の削除
                passcode0Text.text = ""
                // BASE_COLOR marks the slot awaiting input and gold marks the rest, matching what
                // resetAll and onClick set.
                passcode0line.setBackgroundColor(ContextCompat.getColor(this, R.color.BASE_COLOR))
                passcode1line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
                passcodeIndex -= 1

            } else if (passcodeIndex == 2) {
                // 2文字目の削除
                passcode1Text.text = ""
                passcode1line.setBackgroundColor(ContextCompat.getColor(this, R.color.BASE_COLOR))
                passcode2line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
                passcodeIndex -= 1

            } else if (passcodeIndex == 3) {
                // 3文字目の削除
                passcode2Text.text = ""
                passcode2line.setBackgroundColor(ContextCompat.getColor(this, R.color.BASE_COLOR))
                passcode3line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
                passcodeIndex -= 1
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // 表示中フラグを落とす
        val director = PropertyDirector.getInstance(this)
        // Cleared whenever the screen is destroyed, whichever way it ended.
        director.displayingPasscodeActivity = false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Leaving by the up button sets no result, so nothing here is saved or unlocked.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {

        CommonUtil.tapVibrate(this@PasscodeActivity)
        // Only the ten digit buttons register this listener, and each label must parse as an Int
        // for the toInt calls below.
        v as Button


        when (passcodeIndex) {
            0 -> {
                inputPasscode0 = v.text.toString().toInt()
                passcode0Text.text = v.text
                passcode0line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
                passcode1line.setBackgroundColor(ContextCompat.getColor(this, R.color.BASE_COLOR))
                passcodeIndex += 1
            }
            1 -> {
                inputPasscode1 = v.text.toString().toInt()
                // Each new digit shows in clear while the one before it is masked, so at most one
                // digit is visible.
                passcode0Text.text = "●"
                passcode1Text.text = v.text
                passcode1line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
                passcode2line.setBackgroundColor(ContextCompat.getColor(this, R.color.BASE_COLOR))
                passcodeIndex += 1
            }
            2 -> {
                inputPasscode2 = v.text.toString().toInt()
                passcode1Text.text = "●"
                passcode2Text.text = v.text
                passcode2line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
                passcode3line.setBackgroundColor(ContextCompat.getColor(this, R.color.BASE_COLOR))
                passcodeIndex += 1
            }
            3 -> {
                inputPasscode3 = v.text.toString().toInt()
                passcode2Text.text = "●"
                passcode3Text.text = v.text
                passcode3line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
                // -1 blocks further taps while checkPasscode and any alert it opens are pending.
                passcodeIndex = -1
                checkPasscode()

            }
        }

    }

    /**
     * Empties all four slots and highlights the first. currentStatus and inputPasscode are left as
     * they are, so the flow continues in whatever step checkPasscode set.
     */
    fun resetAll() {
        passcode0Text.text = ""
        passcode1Text.text = ""
        passcode2Text.text = ""
        passcode3Text.text = ""

        passcode0line.setBackgroundColor(ContextCompat.getColor(this, R.color.BASE_COLOR))
        passcode1line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
        passcode2line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))
        passcode3line.setBackgroundColor(ContextCompat.getColor(this, R.color.gold))

        passcodeIndex = 0

    }

    fun checkPasscode() {
        // Concatenates the four digits as text, so 0,0,7,5 gives "0075" with leading zeros kept,
        // the same form passed to setPasscode and compared with getPasscode.
        var inputCode = "" + inputPasscode0 + inputPasscode1 + inputPasscode2 + inputPasscode3
        when (currentStatus) {
            STATUS.new_input -> {
                inputPasscode = inputCode
                guideText.text = getString(R.string.settingSetConfirmPasswordMessage)
                currentStatus = STATUS.new_retry
                resetAll()
            }
            STATUS.new_retry -> {
                // On a mismatch the status stays new_retry and inputPasscode is kept, so the next
                // four digits are checked against the first entry again rather than restarting.
                if (inputPasscode == inputCode) {
                    SQLiteManager(this).setPasscode(inputPasscode)
                    alert(String.format(getString(R.string.alertSetPassword), inputPasscode)) {
                        // Not cancelable, so the user must press OK, the only path that finishes
                        // or calls resetAll; dismissing it otherwise would leave passcodeIndex at
                        // -1 and the keypad dead.
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            // Only the new flow and set_input report RESULT_OK. change_retry
                            // finishes without setting a result.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }.show()
                } else {
                    alert(getString(R.string.settingSetPasswordIncorrect)) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            resetAll()
                        }
                    }.show()
                }
            }
            STATUS.change_certify -> {
                // Compares with the stored code; a match starts entry of the new code from empty
                // slots.
                if (inputCode == SQLiteManager(this).getPasscode()) {
                    guideText.text = getString(R.string.settingSetNewPasswordMessage)
                    currentStatus = STATUS.change_input
                    resetAll()
                } else {
                    alert(getString(R.string.settingSetPasswordIncorrect)) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            resetAll()
                        }
                    }.show()
                }
            }
            STATUS.change_input -> {
                inputPasscode = inputCode
                guideText.text = getString(R.string.settingSetConfirmPasswordMessage)
                currentStatus = STATUS.change_retry
                resetAll()
            }
            STATUS.change_retry -> {
                // Same confirm-and-save as new_retry, including keeping inputPasscode for another
                // try on a mismatch.
                if (inputPasscode == inputCode) {
                    SQLiteManager(this).setPasscode(inputPasscode)
                    alert(String.format(getString(R.string.alertSetPassword), inputPasscode)) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            finish()
                        }
                    }.show()
                } else {
                    alert(getString(R.string.settingSetPasswordIncorrect)) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            resetAll()
                        }
                    }.show()
                }
            }

            STATUS.set_input -> {
                // A match clears isLocked and returns RESULT_OK at once with no alert. A wrong
                // code only shows the alert and lets the user try again.
                if (inputCode == SQLiteManager(this).getPasscode()) {
                    // ロックフラグを解除
                    PropertyDirector.getInstance(this).isLocked = false
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    alert(getString(R.string.settingSetPasswordIncorrect)) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            resetAll()
                        }
                    }.show()
                }
            }

        }


    }

}
