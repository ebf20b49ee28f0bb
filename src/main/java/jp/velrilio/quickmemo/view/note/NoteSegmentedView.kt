/*
 * A two-button segmented toggle that inflates its own layout and starts with the note button
 * selected. Clicking a button makes it selected and disabled, makes the other one enabled and
 * unselected, and swaps their text colours. It also stores that button's text in selectedItem and
 * reports the matching string resource ID to the registered listener. The listener is not called
 * for the initial state set in init.
 */
package jp.velrilio.quickmemo.view.note

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import jp.velrilio.quickmemo.R
import org.jetbrains.anko.textColor

/**
 * セグメントビュー（トグルの様なビュー）
 */
class NoteSegmentedView: LinearLayout {

    /**
     * Both buttons are assigned in init, so they are ready as soon as any constructor returns.
     */
    lateinit var toggle0: Button
    lateinit var toggle1: Button

    /**
     * The callback receives a string resource ID (editSegmentNote or editSegmentCategory), not the
     * button text.
     */
    interface NoteSegmentSelectedListener{
        fun onSelectedSegment(selectedItemNameID: Int)
    }
    /**
     * While this is null, taps still switch the toggle but nobody is notified.
     */
    private var listener: NoteSegmentSelectedListener? = null

    fun setListener(listener: NoteSegmentSelectedListener) {
        this.listener = listener
    }

    /**
     * Holds the visible label of the selected button, which may differ from the resource ID passed
     * to the listener.
     */
    var selectedItem:String = ""

    constructor(context: Context?): super(context)
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)


    /**
     * Every secondary constructor runs this block right after its super call, so all three inflate
     * the same layout.
     */
    init {

        //ユーザーが切り替えれるようにする。
        val myView = LayoutInflater.from(context).inflate(R.layout.notelist_segmented_control, this, true)

        selectedItem = context.getString(R.string.editSegmentNote)

        toggle0 = myView.findViewById(R.id.toggle0)
        // Disabling the selected button keeps repeated taps from firing the listener again for the
        // same segment.
        toggle0.isSelected = true
        toggle0.isEnabled = false
        toggle0.textColor = context.getColor(R.color.TOGGLE_SELECTED_ON)
        toggle0.text = context.getString(R.string.editSegmentNote)
        this.toggle0.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Reading the label back from the button keeps selectedItem equal to the displayed
                // text.
                selectedItem = toggle0.text.toString()

                toggle0.isSelected = true
                toggle0.isEnabled = false
                toggle0.textColor = context.getColor(R.color.TOGGLE_SELECTED_ON)

                toggle1.isSelected = false
                toggle1.isEnabled = true
                toggle1.textColor = context.getColor(R.color.TOGGLE_SELECTED_OFF)

                // Each click handler must update both buttons, because the two sides share no
                // common state.
                listener?.onSelectedSegment(R.string.editSegmentNote)
            }
        })

        toggle1 = myView.findViewById(R.id.toggle1)
        toggle1.text = context.getString(R.string.editSegmentCategory)
        toggle1.textColor = context.getColor(R.color.TOGGLE_SELECTED_OFF)
        this.toggle1.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                selectedItem = toggle1.text.toString()
                
                toggle0.isSelected = false
                toggle0.isEnabled = true
                toggle0.textColor = context.getColor(R.color.TOGGLE_SELECTED_OFF)

                toggle1.isSelected = true
                toggle1.isEnabled = false
                toggle1.textColor = context.getColor(R.color.TOGGLE_SELECTED_ON)

                // This mirrors the toggle0 handler, with the two buttons' roles swapped.
                listener?.onSelectedSegment(R.string.editSegmentCategory)
            }
        })
    }
}
