/*
 * A full-screen dialog for renaming a note or category. onCreateView places an EditText at the
 * caller's "posY", fills it with the current name (blank for the default new-item names) and
 * colours it by segment, and onStart then slides it to 90dp and shows the keyboard. Typing a
 * newline calls saveData, which either calls close or shows an empty-name alert. close reports the
 * "id" and the text to listener, animates the field back to "posY", and then hides the keyboard
 * and dismisses.
 */
package jp.velrilio.quickmemo.view.note

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.util.CommonUtil

import org.jetbrains.anko.alert

/**
 * A simple [Fragment] subclass.
 */
class EditNoteCellFragment : DialogFragment() {

    // ↓メンバ変数の定義
    interface ChangeNameListener {
        /**
         * Called from close with the "id" argument and the edited text, before the closing
         * animation starts.
         */
        fun onChangeName(id: Int, name: String)
    }

    var listener: ChangeNameListener? = null

    /**
     * Set when a newline is taken as Enter. It stays true after a successful save and is cleared
     * only when the name was empty, so that one Enter gives one save.
     */
    var isClicked: Boolean = false

    lateinit var editText: EditText

    /**
     * Only ever assigned false within this class.
     */
    var isDisplayedKeyboard: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val currentSegment = arguments!!.getString("selectedSegment")
        val currentName = arguments!!.getString("name")

        val view = inflater.inflate(R.layout.view_edit_note_cell, container, false)
        // Inflate the layout for this fragment

        editText = view.findViewById(R.id.editText)
        // Starts the field at the caller-supplied position, so the onStart animation moves it from
        // there to 90dp and close can move it back.
        editText.y = arguments!!.getFloat("posY")

        // Default names (the new-note label in the note segment, the new-category label in the
        // category segment) are shown as an empty field. Because && binds tighter than ||, each
        // name is matched only with its own segment.
        if (currentSegment == context!!.getString(R.string.editSegmentNote) && currentName == context!!.getString(R.string.newnote)
                || currentSegment == context!!.getString(R.string.editSegmentCategory) && currentName == context!!.getString(R.string.newcategory)) {
            editText.setText("")
        } else {
            editText.setText(arguments!!.getString("name"), TextView.BufferType.NORMAL)
        }
        editText.setSelection(editText.text.length) // カーソルの位置を文字列の長さと同じ位置にする＝文字列の末尾に

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Takes only the characters just inserted. For a single Enter key, count is 1 and
                // inputStr is "\n".
                val inputStr = s?.subSequence(start, start + count).toString()

                // 改行が入力されたら改行を取り除いて保存する
                if (inputStr == "\n" && !isClicked) {
                    isClicked = true
                    // isClicked is set before this setText, so the onTextChanged call that it
                    // triggers is not handled as another Enter.
                    editText.setText(editText.editableText.removeRange(start, start + count))
                    editText.setSelection(editText.text.length) // カーソルの位置を文字列の長さと同じ位置にする＝文字列の末尾に
                    saveData()
                }

            }
        })

        // editTextにフォーカスをセットすることによりキーボードが表示される
        editText.requestFocus()

        if (arguments!!.getString("selectedSegment") == context!!.getString(R.string.editSegmentNote)) {
            editText.setBackgroundColor(Color.WHITE)
            editText.setTextColor(ContextCompat.getColor(context!!, R.color.BASE_COLOR))
        } else {
            editText.setBackgroundColor(ContextCompat.getColor(context!!, R.color.gold))
            editText.setTextColor(Color.WHITE)
        }

        return view
    }

    fun saveData() {

        isDisplayedKeyboard = false // isDisplayedKeyBoardをfalseに
        val str = editText.text.toString()

        // Whitespace-only names count as empty. For example, "  " trims to "", so the alert is
        // shown and nothing is reported.
        if (str.trim() != "") {
            close()
        } else {
            // falseにセット
            isClicked = false

            // The alert text follows the same segment test as the colouring in onCreateView.
            val message: String = if (arguments!!.getString("selectedSegment") == context!!.getString(R.string.editSegmentNote)) {
                context!!.getString(R.string.emptyNoteNameAlertMsg)
            } else {
                context!!.getString(R.string.emptyCategoryNameAlertMsg)
            }

            activity!!.alert(message) {
                // Not cancelable, so OK is the only way out, and OK brings the keyboard back for
                // another attempt.
                isCancelable = false
                positiveButton(android.R.string.ok) {
                    isDisplayedKeyboard = false
                    // キーボードを再表示する
                    CommonUtil.showKeyboard(context!!)
                }
            }.show()
        }


    }

    fun close() {
        if (null!=listener){
            val id = arguments!!.getInt("id")
            listener!!.onChangeName(id, editText.text.toString())
        }

        // Animates from the current y (90dp after onStart) back to the original "posY".
        val anim = ObjectAnimator.ofPropertyValuesHolder(editText,
                PropertyValuesHolder.ofFloat("y", editText.y, arguments!!.getFloat("posY")))
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {

                // Hides the keyboard and dismisses only after the 100ms animation ends, so the
                // field is seen returning first.
                CommonUtil.hideKeyboard(editText, context!!)
                dismiss()

            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        anim.duration = 100
        anim.start()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // A transparent window background leaves only the EditText visible over the screen
            // beneath.
            window.setBackgroundDrawable(ColorDrawable(0))
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }



        // editTextを移動するアニメーション
        val anim = ObjectAnimator.ofPropertyValuesHolder(editText,
                PropertyValuesHolder.ofFloat("y", editText.y, CommonUtil.dp2px(context!!, 90).toFloat()))
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            // Shows the keyboard only after the 200ms slide finishes, so the field is already at
            // its final position.
            override fun onAnimationEnd(animation: Animator?) {
                CommonUtil.showKeyboard(context!!)
            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        anim.duration = 200
        anim.start()
    }
}
