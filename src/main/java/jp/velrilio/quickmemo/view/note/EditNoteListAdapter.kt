/*
 * Shows a list of RowInfo items in a RecyclerView in one of two modes picked by forEditNote. In
 * note mode, note rows get a drag handle and a highlight for the stored current note, while other
 * rows get an add button. In category mode, row 0 is a fixed plain row and later rows get a white
 * drag handle. A release anywhere on a row sends the row's position and a vertical window offset
 * to itemClickListener. Drags are started by calling fragment.startDragging with the row's holder.
 */
package jp.velrilio.quickmemo.view.note

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.util.CommonUtil

class EditNoteListAdapter(
    val fragment: EditNoteFragment,
    val context: Context,
    val itemClickListener: EditNoteViewHolder.ItemClickListener,
    var itemList: ArrayList<RowInfo>,
    val forEditNote: Boolean
) : RecyclerView.Adapter<EditNoteViewHolder>(){

    /**
     * Set only while the adapter is attached, so the row touch handler can turn a view into an
     * adapter position; while it is null, touches on a row do nothing.
     */
    var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditNoteViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val editNoteListItemView: View = inflater.inflate(R.layout.editnotelist_layout, parent,false)

        // Returning true consumes every event on the row, so only ACTION_UP reaches the listener
        // and the row gets no normal click handling.
        editNoteListItemView.setOnTouchListener { view, event ->

            if(event.action == MotionEvent.ACTION_UP){
                val point = intArrayOf(0, 0)
                // getLocationInWindow writes x into point[0] and y into point[1], giving the row's
                // top edge in window coordinates.
                view.getLocationInWindow(point)

                recyclerView?.let {
                    val holder = EditNoteViewHolder(view)
                    // getChildAdapterPosition returns RecyclerView.NO_POSITION if the view no
                    // longer maps to an item, and that value is passed on unchanged.
                    val adapterPosition = it.getChildAdapterPosition(view)
                    // posY is the row's top minus CommonUtil.dp2px(context, 22); for example, a
                    // top of 300 and a dp2px result of 44 give 256.0.
                    itemClickListener.onItemClick(holder,adapterPosition, point[1].toFloat() - CommonUtil.dp2px(context, 22))
                }

            }

            return@setOnTouchListener true
        }


        return EditNoteViewHolder(editNoteListItemView)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: EditNoteViewHolder, position: Int) {
        val info = itemList.get(position)

        // Rows are recycled, so every branch below sets the background, height, text colour,
        // button image and touch listener again, overwriting whatever an earlier binding left
        // behind.
        if(forEditNote){

            if(info.isNote){
                holder.editnotelistLayout.setBackgroundColor(Color.WHITE)
                holder.editnotelistLayout.layoutParams.height = CommonUtil.dp2px(context, 45)
                holder.editNoteName.setTextColor(ContextCompat.getColor( context, R.color.BASE_COLOR))
                holder.rightSideBtn.setImageResource(R.mipmap.drag_handle)
                holder.rightSideBtn.setBackgroundResource(0)
                // A press calls performClick and starts the drag; returning false leaves the
                // button's own touch handling in place.
                holder.rightSideBtn.setOnTouchListener { view, motionEvent ->
                    if(motionEvent.actionMasked == MotionEvent.ACTION_DOWN){
                        holder.rightSideBtn.performClick()
                        fragment.startDragging(holder)
                    }
                    return@setOnTouchListener false
                }

                // Highlight the currently selected note
                if(info.id == PropertyDirector.getInstance(context).noteId){
                    holder.editnotelistLayout.setBackgroundColor(Color.argb(255,170,170,170))
                    holder.editNoteName.setTextColor(Color.WHITE)
                } else {
                    holder.editnotelistLayout.setBackgroundColor(Color.WHITE)
                    holder.editNoteName.setTextColor(ContextCompat.getColor( context, R.color.BASE_COLOR))
                }
            } else {
                holder.editnotelistLayout.setBackgroundColor(ContextCompat.getColor( context, R.color.gold))
                holder.editnotelistLayout.layoutParams.height = CommonUtil.dp2px(context, 34)
                holder.editNoteName.setTextColor(Color.WHITE)
                holder.rightSideBtn.setImageResource(0)
                holder.rightSideBtn.setBackgroundResource(R.drawable.selector_addnote)
                // Uses holder.adapterPosition read at press time, so the position is still correct
                // after items have moved since binding; returning true consumes the touch.
                holder.rightSideBtn.setOnTouchListener { view, motionEvent ->

                    if(motionEvent.actionMasked == MotionEvent.ACTION_DOWN){
                        itemClickListener.addNote(holder.adapterPosition)
                    }

                    return@setOnTouchListener true
                }
            }



        } else {
            // Row 0 in category mode gets no button image and a listener that does nothing,
            // replacing any drag listener left from a recycled row.
            if(position == 0){
                holder.editnotelistLayout.setBackgroundColor(Color.WHITE)
                holder.editnotelistLayout.layoutParams.height = CommonUtil.dp2px(context, 45)
                holder.editNoteName.setTextColor(ContextCompat.getColor( context, R.color.BASE_COLOR))
                holder.rightSideBtn.setImageResource(0)
                holder.rightSideBtn.setBackgroundResource(0)

                holder.rightSideBtn.setOnTouchListener { _, _ ->
                    return@setOnTouchListener false
                }
                // Only this branch resets the icon's layout, centring it vertically with
                // wrap-content size.
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)

                layoutParams.gravity = Gravity.CENTER_VERTICAL
                holder.addcategoryIcon.layoutParams = layoutParams

            } else {
                holder.editnotelistLayout.setBackgroundColor(ContextCompat.getColor( context, R.color.gold))
                holder.editnotelistLayout.layoutParams.height = CommonUtil.dp2px(context, 45)
                holder.editNoteName.setTextColor(Color.WHITE)
                holder.rightSideBtn.setImageResource(R.mipmap.drag_handle_white)
                holder.rightSideBtn.setBackgroundResource(0)
                holder.rightSideBtn.setOnTouchListener { _, motionEvent ->
                    if(motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                        fragment.startDragging(holder)
                    }
                    return@setOnTouchListener false
                }
            }
        }


        holder.editNoteName.text = info.name
        // Clears the offsets and elevation that ItemTouchHelper may have left on foregroundView
        // after a swipe or drag on the recycled row.
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(holder.foregroundView)

    }





}
