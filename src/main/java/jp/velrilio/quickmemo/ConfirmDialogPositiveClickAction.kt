/*
 * Sets up the dialog that confirms deleting a page, which ContextMenuSelectedListener opens.
 * Cancel does nothing. Yes removes the current page from the current note, saves the note, reloads
 * it through a local LOAD_NOTE broadcast and shows a toast. The activity is reached through the
 * listener passed in.
 */
package jp.velrilio.quickmemo

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.velrilio.quickmemo.data.Config
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import org.jetbrains.anko.AlertBuilder

internal class ConfirmDialogPositiveClickAction(private val menuListener: ContextMenuSelectedListener) : (AlertBuilder<out DialogInterface>)->Unit {  // コンストラクタ

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Forces an explicit yes or cancel. Back or an outside tap does not close it.
        builder.isCancelable = false

        builder.negativeButton(android.R.string.cancel) {
            // 何もしない
        }
        builder.positiveButton(android.R.string.yes) {
            // 削除確認で「はい」を選択した場合
            // ページを削除する
            val removeTargetPage = menuListener.activity.getCurrentPage()
            // Removes the page shown at the moment yes is tapped, from the note whose id the
            // shared PropertyDirector holds.
            SQLiteManager(menuListener.activity).removePage(removeTargetPage, PropertyDirector.getInstance(menuListener.activity).noteId)
            SQLiteManager(menuListener.activity).updateNote()
            // メモを再読み込み
            val broadcast = Intent()
            broadcast.setAction(Config.IntentKey.LOAD_NOTE.name)
            // Synchronous send, so receivers reload the note before the toast appears.
            LocalBroadcastManager.getInstance(menuListener.activity).sendBroadcastSync(broadcast)
            Toast.makeText(menuListener.activity, R.string.toastDeletePage, Toast.LENGTH_SHORT).show()
        }
    }
}
