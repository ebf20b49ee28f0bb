/*
 * Shows a list dialog of four support topics and passes the tapped topic's string to listener,
 * falling back to the hosting activity when listener is unset.
 */
package jp.velrilio.quickmemo.view.setting.inquiry

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.velrilio.quickmemo.R

class TopicFragmentDialog : DialogFragment(), DialogInterface.OnClickListener
{

    var listener: TopicSelectInterface? = null
    var items: Array<String> = arrayOf()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog rebuilt after rotation has lost its listener; the activity showing it takes its place.
        listener = listener ?: activity as? TopicSelectInterface

        items = arrayOf(
                getString(R.string.supportTopicDetail1),
                getString(R.string.supportTopicDetail2),
                getString(R.string.supportTopicDetail3),
                getString(R.string.supportTopicDetail4)
        )

        // context!! throws if the fragment is not attached when the dialog is built.
        return AlertDialog.Builder(context!!).setItems(items, this).create()

    }


    override fun onClick(dialog: DialogInterface?, position: Int) {
        // position indexes items in the same order given to setItems; with no listener the
        // selection is dropped.
        listener?.onSelectedTopic(items[position])
    }


    interface TopicSelectInterface {
        fun onSelectedTopic(topic: String)
    }

}
